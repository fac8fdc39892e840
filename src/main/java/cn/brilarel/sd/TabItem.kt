/*
 * Pairs a text label with a vector icon for one tab.
 */
package cn.brilarel.sd

import androidx.compose.ui.graphics.vector.ImageVector

internal data class TabItem(val label: String, val icon: ImageVector)
