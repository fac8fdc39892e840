/*
 * Shows the user's favorited products by filtering the catalog against the saved favorite ids. It
 * renders either an empty-state message or one rounded card of product rows. Tapping a row hands
 * that product to the caller's callback, which opens its detail.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

import cn.brilarel.sd.R
import cn.brilarel.sd.data.Catalog
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.ProductRow
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.product.lineCover
import cn.brilarel.sd.ui.product.visualOf
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace

/** "我的收藏" — 按 UserPrefs.favorites 从目录里筛出来，点任一行进详情。 */
@Composable
fun FavoritesScreen(
    catalog: Catalog?,
    onBack: () -> Unit,
    onOpenProduct: (CatalogProduct) -> Unit,
) {
    // A null catalog gives an empty product list, so the screen shows the empty state instead of
    // failing.
    val products = catalog?.products ?: emptyList()
    val favorites = UserPrefs.favorites
    // The result keeps catalog order, not the order items were favorited. A favorite id with no
    // matching catalog product is dropped.
    val list = products.filter { it.id in favorites }
    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar("我的收藏", onBack)
        if (list.isEmpty()) {
            EmptyState(
                title = "还没有收藏的产品",
                hint = "在产品详情页右上角点收藏，之后在这里就能找到",
                image = R.drawable.img_empty_order,
            )
        } else {
            // All rows sit in a single item so they draw inside one clipped surface card. The lazy
            // column adds only scrolling and the top and bottom padding.
            LazyColumn(contentPadding = PaddingValues(top = SdSpace.md, bottom = SdSpace.xxl)) {
                item {
                    Column(
                        Modifier.fillMaxWidth().padding(horizontal = SdSpace.page)
                            .clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface),
                    ) {
                        // For example, with three favorites `divider` is passed as true, true,
                        // false, so only the last row gets false.
                        list.forEachIndexed { i, p ->
                            ProductRow(p.name, p.summary, visualOf(p.id, p.lineId).icon,
                                banner = lineCover(p.lineId),
                                priceLabel = p.priceLabel, divider = i != list.lastIndex,
                                onPreview = { onOpenProduct(p) })
                        }
                    }
                }
            }
        }
    }
}
