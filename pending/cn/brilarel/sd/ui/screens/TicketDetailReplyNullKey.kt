/*
 * Always yields null, whatever item is passed in.
 */
package cn.brilarel.sd.ui.screens

/** 对任意项都返回 null 的函数。 */
internal object TicketDetailReplyNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
