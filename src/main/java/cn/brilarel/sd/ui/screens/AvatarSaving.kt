/*
 * Writes the cropped square through AvatarStore on the IO dispatcher, then makes it the current
 * avatar and removes the replaced photo file after returning from the IO dispatcher.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.Avatar
import cn.brilarel.sd.data.AvatarStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Persist the square, swap it in as the avatar, then delete the old photo file. */
internal suspend fun saveAvatar(context: Context, square: Bitmap, cropping: MutableState<Bitmap?>) {
    val photo = withContext(Dispatchers.IO) { AvatarStore.savePhoto(context, square) }
    // Clearing the crop state before checking the result closes the cropper whether or not saving
    // succeeded.
    cropping.value = null
    if (photo == null) {
        Toast.makeText(context, "保存失败，请重试", Toast.LENGTH_SHORT).show()
    } else {
        // Read before set so the old photo file is still known for deletion.
        val prev = AvatarStore.current
        AvatarStore.set(photo)
        // Drop the superseded photo file only if it differs from the new one.
        if (prev is Avatar.Photo && prev.file != photo.file) {
            AvatarStore.deletePhoto(context, prev.file)
        }
    }
}
