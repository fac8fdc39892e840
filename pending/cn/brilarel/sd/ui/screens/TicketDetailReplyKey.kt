/*
 * Adapts an item-based key function to an index lookup; the index must lie within items.
 */
package cn.brilarel.sd.ui.screens

/** 按索引取出回复项，再交给 key 函数求值。 */
internal class TicketDetailReplyKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
