/*
 * Content-type lookup by index that always returns null, so every chat item shares one content
 * type. items[i] still throws for an out-of-range index.
 */
package cn.brilarel.sd.ui.screens

class ChatItemContentType(private val items: List<cn.brilarel.sd.ui.screens.ChatMsg>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
