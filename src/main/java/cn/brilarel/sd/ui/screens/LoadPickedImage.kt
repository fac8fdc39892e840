/*
 * Reads and encodes a picked image on IO, stores the base64 as the reference, decodes a preview
 * and clears refBusy on either path.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 读选中的图：存下 base64 作参考图并解出预览；读不出来就弹提示 */
internal suspend fun loadPickedImage(
    ctx: Context,
    uri: Uri,
    toast: MutableState<String?>,
    refBusy: MutableState<Boolean>,
    refB64: MutableState<String?>,
    refPreview: MutableState<Bitmap?>,
) {
    val b64 = withContext(Dispatchers.IO) { readImageBase64(ctx, uri) }
    // On failure, the previous refB64 and preview stay as they were, and only the toast changes.
    if (b64 == null) {
        toast.value = "这张图读不出来，换一张试试"
        refBusy.value = false
        return
    }
    refB64.value = b64
    refPreview.value = withContext(Dispatchers.IO) { decodeBitmap(b64) }
    refBusy.value = false
}
