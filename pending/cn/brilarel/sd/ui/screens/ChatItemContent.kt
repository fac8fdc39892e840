/*
 * Renders a lazy-list item: for index i it fetches items[i] and draws that message with Bubble.
 * The index must lie within items.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class ChatItemContent(private val items: List<cn.brilarel.sd.ui.screens.ChatMsg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val msg = items[i]
        cn.brilarel.sd.ui.screens.Bubble(msg)
    }
}
