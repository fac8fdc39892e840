/*
 * Bundles a vector icon and three strings into one immutable value compared by content.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

data class Starter(val icon: ImageVector, val title: String, val sub: String, val ask: String)
