/*
 * Holds the vector icon drawn for a product, as built by visualOf.
 */
package cn.brilarel.sd.ui.product

import androidx.compose.ui.graphics.vector.ImageVector

data class ProductVisual(
    val icon: ImageVector,
)
