/*
 * A key function that returns null for every index it receives.
 */
package cn.brilarel.sd.ui.screens

object NullItemKey : (Any) -> Any? {
    override fun invoke(index: Any): Any? = null
}
