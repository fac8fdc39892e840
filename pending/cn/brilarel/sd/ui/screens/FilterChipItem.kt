/*
 * Draws one chip per (id, label) pair, showing how many orders match that id and storing the id
 * into filter when the chip is clicked.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.Order
import cn.brilarel.sd.ui.components.SdChip

private class FilterChipItem(
    private val items: List<Pair<String, String>>,
    private val orders: MutableState<List<Order>>,
    private val filter: MutableState<String>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val (id, label) = items[index]
        // The id "all" counts every order, and any other id counts orders whose status equals it;
        // with three orders, one of them "paid", "all" shows 3 and "paid" shows 1.
        val count = if (id == "all") orders.value.size else orders.value.count { it.status == id }
        SdChip(label, selected = filter.value == id, count = count, onClick = { filter.value = id })
    }
}
