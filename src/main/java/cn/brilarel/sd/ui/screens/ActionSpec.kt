/*
 * Bundles an action button's icon, tint, background colour, enabled flag and click handler.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ActionSpec(
    val icon: ImageVector,
    val tint: Color,
    val bg: Color,
    val enabled: Boolean,
    val onClick: () -> Unit
)
