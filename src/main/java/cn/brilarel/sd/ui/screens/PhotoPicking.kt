/*
 * Decodes a picked image URI on the IO dispatcher and hands the bitmap to the cropper state, or
 * shows a toast when decoding returns null.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.AvatarStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Decode off the main thread; a null result is treated as a failed pick. */
internal suspend fun loadPickedImage(
    context: Context,
    uri: Uri,
    loading: MutableState<Boolean>,
    cropping: MutableState<Bitmap?>,
) {
    val source = withContext(Dispatchers.IO) { AvatarStore.decodePhoto(context, uri) }
    // Cleared on both outcomes, before branching, so loading never stays on.
    loading.value = false
    if (source == null) {
        Toast.makeText(context, "这张图读不出来，换一张试试", Toast.LENGTH_SHORT).show()
    } else {
        cropping.value = source
    }
}
