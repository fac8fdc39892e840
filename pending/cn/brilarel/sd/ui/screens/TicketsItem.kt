/*
 * Renders the ticket at the given index as a TicketCard.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.brilarel.sd.data.Ticket

internal class TicketsItem(
    private val items: List<Ticket>,
    private val openNo: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val t = items[index]
        // Tapping the card sets openNo to this ticket's number and replaces any number stored
        // before.
        TicketCard(t) { openNo.value = t.ticketNo }
    }
}
