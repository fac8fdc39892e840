/*
 * Draws the order at a given index as an OrderCard, and clicking the card passes that same order
 * to onOpenOrder.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.brilarel.sd.data.Order

private class OrderCardItem(
    private val items: List<Order>,
    private val onOpenOrder: (Order) -> Unit,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val o = items[index]
        OrderCard(o, onClick = { onOpenOrder(o) })
    }
}
