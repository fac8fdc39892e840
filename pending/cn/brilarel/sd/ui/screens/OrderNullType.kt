/*
 * Content-type function for the order list that returns null for every item.
 */
package cn.brilarel.sd.ui.screens

private object OrderNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
