/*
 * Adapts a key function over chat messages to an index-based (Int) -> Any by looking up items[i]
 * and passing both the index and the message to key.
 */
package cn.brilarel.sd.ui.screens

class ChatItemKey(
    private val key: (Int, cn.brilarel.sd.ui.screens.ChatMsg) -> Any,
    private val items: List<cn.brilarel.sd.ui.screens.ChatMsg>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
