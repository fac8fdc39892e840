/*
 * Turns pan and pinch gestures into updates of shared zoom and offset state: each frame's zoom
 * factor multiplies the current zoom, and each pan delta is added to the offset before clampOffset
 * is applied.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * detectTransformGestures hands us a per-frame pan delta and zoom factor; accumulate
 * into state rather than diffing anything. The gesture centroid and rotation are ignored.
 */
internal class CropPointerHandler(
    private val zoom: MutableFloatState,
    private val offset: MutableState<Offset>,
    private val base: Float,
    private val bitmap: Bitmap,
    private val boxPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTransformGestures(panZoomLock = false) { _, pan, gestureZoom, _ ->
            val newZoom = (zoom.floatValue * gestureZoom).coerceIn(1f, 4f)
            zoom.floatValue = newZoom
            // The offset is clamped against the zoom just stored, so both values agree within the
            // same frame.
            offset.value =
                clampOffset(base, bitmap, boxPx, newZoom, offset.value + pan)
        }
    }
}
