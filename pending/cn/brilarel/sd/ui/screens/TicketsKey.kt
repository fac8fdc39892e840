/*
 * Turns an item-based key function into an index-based one through items[index].
 */
package cn.brilarel.sd.ui.screens

/** 按索引取出工单项，再交给 key 函数求值。 */
internal class TicketsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = key(items[index])
}
