/*
 * Looks up the item by index, then returns its content type; an out-of-range index throws.
 */
package cn.brilarel.sd.ui.screens

/** 按索引取出回复项，再交给 contentType 函数求值。 */
internal class TicketDetailReplyContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
