/*
 * Maps a list index to a key by applying key to that item.
 */
package cn.brilarel.sd.ui.screens

private class OrderKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
