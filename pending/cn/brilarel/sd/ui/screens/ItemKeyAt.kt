/*
 * Turns a per-message key function into an index-based one; an index outside items throws.
 */
package cn.brilarel.sd.ui.screens

import cn.brilarel.sd.data.NotifyMessage

class ItemKeyAt(
    private val key: (NotifyMessage) -> Any?,
    private val items: List<NotifyMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
