/*
 * Returns null for any item it is given.
 */
package cn.brilarel.sd.ui.screens

/** 对任意项都返回 null 的函数。 */
internal object TicketsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
