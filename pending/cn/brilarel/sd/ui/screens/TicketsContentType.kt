/*
 * Resolves a ticket's content type by index: it fetches items[index], then passes it to
 * contentType.
 */
package cn.brilarel.sd.ui.screens

/** 按索引取出工单项，再交给 contentType 函数求值。 */
internal class TicketsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
