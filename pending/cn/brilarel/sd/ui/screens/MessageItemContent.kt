/*
 * Draws the message at a list index as a card, using state owned by the caller. Clicking the card
 * toggles it as the one expanded message. Clicking an unread message also launches a coroutine
 * that sends the read request, then updates itemsState and lowers unread.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.brilarel.sd.data.NotifyMessage
import cn.brilarel.sd.data.PlatformRepo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MessageItemContent(
    private val items: List<NotifyMessage>,
    private val coroutineScope: CoroutineScope,
    private val onOpenLink: (String, String) -> kotlin.Unit,
    private val expanded: MutableState<String?>,
    private val itemsState: MutableState<List<NotifyMessage>>,
    private val unread: MutableIntState,
) : @Composable (LazyItemScope, Int) -> kotlin.Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val it = items[index]
        val isExpanded = expanded.value == it.id
        MessageCard(
            msg = it,
            expanded = isExpanded,
            onClick = remember(it, coroutineScope) {
                {
                    // Only one id is stored, so expanding a message collapses any other, and
                    // clicking the open one stores null.
                    expanded.value = if (expanded.value == it.id) null else it.id
                    // The first expand of an unread message marks it as read locally, whether or not the request succeeds.
                    if (!it.read) {
                        coroutineScope.launch {
                            runCatching { PlatformRepo.markRead(it.id) }
                            // Builds a new list that changes only the matching id, so observers of
                            // itemsState see the change.
                            itemsState.value = itemsState.value.map { m ->
                                if (m.id == it.id) m.copy(read = true) else m
                            }
                            // Clamped so the counter never drops below zero; for example, 0 stays
                            // 0 rather than becoming -1.
                            unread.intValue = (unread.intValue - 1).coerceAtLeast(0)
                        }
                    }
                }
            },
            onOpenLink = onOpenLink,
        )
    }
}
