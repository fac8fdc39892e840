/*
 * Content-type function for the filter list that returns null for every item.
 */
package cn.brilarel.sd.ui.screens

private object FilterNullType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
