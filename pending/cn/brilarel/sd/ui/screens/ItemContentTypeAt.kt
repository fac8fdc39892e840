/*
 * Maps a list index to its message's content type; an index outside items throws.
 */
package cn.brilarel.sd.ui.screens

import cn.brilarel.sd.data.NotifyMessage

class ItemContentTypeAt(
    private val contentType: (NotifyMessage) -> Any?,
    private val items: List<NotifyMessage>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
