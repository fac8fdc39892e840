/*
 * Holds the chat screen's starter cards and limits, plus helpers that pin a lazy list to the
 * bottom edge of its last item. snapToBottom asks gapToBottom for the distance. If the item is
 * visible, it scrolls by that distance directly. Otherwise it jumps with scrollToItem, measures
 * again and scrolls away the remainder.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.graphics.vector.ImageVector
import cn.brilarel.sd.ui.theme.SdGlyph
import kotlin.math.abs

private const val BAR_COUNT = 9

private const val MAX_DRAFT = 500

private data class Starter(val glyph: ImageVector, val title: String, val desc: String, val prompt: String)

private val STARTERS = listOf(
    Starter(SdGlyph.boxes, "你们能做什么", "产品与能力范围", "介绍一下示例科技都有哪些产品"),
    Starter(SdGlyph.creditCard, "怎么收费", "价格与充值", "文生图一次多少钱，怎么充值"),
    Starter(SdGlyph.fileText, "怎么办事", "下单与开票", "我想开发票，需要走什么流程"),
    Starter(SdGlyph.sparkles, "随便聊聊", "它也能陪你说说话", "给我讲一个技术圈的冷笑话")
)

private suspend fun LazyListState.snapToBottom(lastIndex: Int) {
    val gap = gapToBottom(lastIndex)
    if (gap != null) {
        // A gap of one pixel or less is ignored, which avoids scrolling over rounding noise.
        if (abs(gap) > 1) scrollBy(-gap.toFloat())
        return
    }
    scrollToItem(lastIndex)
    // scrollToItem 之后再量一次：残差用 scrollBy 补齐，确保落到真底。
    val settle = gapToBottom(lastIndex)
    if (settle != null && abs(settle) > 1) scrollBy(-settle.toFloat())
}

// 指定项底边到视口可视底部的距离；该项不可见时为 null。
private fun LazyListState.gapToBottom(lastIndex: Int): Int? {
    val li = layoutInfo
    val item = li.visibleItemsInfo.find { it.index == lastIndex } ?: return null
    // For example, with a viewport end of 1000, no padding, an offset of 900 and a size of 150,
    // the gap is -50, so the caller calls scrollBy(50).
    return li.viewportEndOffset - li.afterContentPadding - (item.offset + item.size)
}
