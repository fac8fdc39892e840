/*
 * Shows the user's orders on a tab page. The screen fetches up to 50 orders whenever the retry
 * counter or login state changes, keeps them in remembered state, and filters them by the status
 * picked in a chip row. OrdersScreen owns the fetch and the filter. OrderCard draws one order,
 * using formatDate for its timestamp, and orderFilters supplies the chip keys. The body shows one
 * state in a fixed order: a login prompt, then a spinner, then an error with a retry button, then
 * an empty state, and last the list.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.R
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.Order
import cn.brilarel.sd.data.Parse
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdOutlineButton
import cn.brilarel.sd.ui.components.SdPageHeader
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType
import org.json.JSONArray
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 我的订单 - Tab 根页，自管 fetch（走 Auth.get）。
 * 分段筛选 + 订单卡片列表。
 */
@Composable
fun OrdersScreen(
    onProductByName: (Order) -> Unit,
    onLogin: () -> Unit,
) {
    var orders by remember { mutableStateOf<List<Order>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    // The value of retry is never read. It only serves as an effect key, so each increment from
    // the retry button runs the fetch again.
    var retry by remember { mutableIntStateOf(0) }
    // Holds either "all" or a status key from orderFilters, and is compared directly against
    // Order.status.
    var filter by remember { mutableStateOf("all") }
    // Read on every recomposition. Because it is also an effect key, a change in login state
    // restarts the fetch once recomposition sees it.
    val loggedIn = Auth.isLoggedIn()

    LaunchedEffect(retry, loggedIn) {
        // With no login, loading is cleared and nothing is requested, so orders keeps whatever it
        // already held.
        if (!loggedIn) { loading = false; return@LaunchedEffect }
        // Clearing error here lets the spinner branch win again after a retry.
        loading = true; error = null
        try {
            val resp = Auth.get("/api/v1/orders?limit=50")
            // A response without "items" counts as an empty list, not as an error.
            val arr = resp.optJSONArray("items") ?: JSONArray()
            // The whole list is replaced only after every item parses. If any item throws, the
            // catch runs and the previous orders stay.
            orders = (0 until arr.length()).map { Parse.order(arr.getJSONObject(it)) }
        } catch (e: Throwable) { error = e.message ?: "订单加载失败" }
        loading = false
    }

    // Derived on every recomposition. For example, "pending" keeps only orders whose status is
    // exactly "pending".
    val shown = if (filter == "all") orders else orders.filter { it.status == filter }

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        Column(Modifier.fillMaxWidth().background(SdColor.surface)
            .padding(top = SdSpace.md, bottom = SdSpace.sm)) {
            SdPageHeader("订单", Modifier.padding(horizontal = SdSpace.page),
                meta = if (loggedIn) "${orders.size} 笔" else null)
            if (loggedIn) {
                Spacer(Modifier.height(SdSpace.md))
                LazyRow(contentPadding = PaddingValues(horizontal = SdSpace.page),
                    horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                    items(orderFilters) { (key, label) ->
                        val sel = filter == key
                        // Each chip is counted against the unfiltered list. For statuses [paid,
                        // paid, pending], the paid chip reads "已支付 · 2" and the refund chip shows
                        // no count.
                        val cnt = if (key == "all") orders.size else orders.count { it.status == key }
                        Box(Modifier.clip(CircleShape)
                            .background(if (sel) SdColor.brand else SdColor.bg)
                            .clickable { filter = key }
                            .padding(horizontal = 14.dp, vertical = 7.dp)) {
                            // "all" never shows a count, and other chips show one only when it is
                            // above zero.
                            Text("$label${if (key != "all" && cnt > 0) " · $cnt" else ""}",
                                color = if (sel) SdColor.inkOnBrand else SdColor.inkSecondary,
                                fontSize = SdType.caption,
                                fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal)
                        }
                    }
                }
            }
        }

        when {
            // The branches are checked in order, so the login prompt hides any stale loading or
            // error state.
            !loggedIn -> Column(Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyState("登录后查看订单", "全平台订单、工单与售后都在这里",
                    image = R.drawable.img_empty_order)
                SdPrimaryButton("登录账号", Modifier.width(160.dp), onClick = onLogin)
            }
            loading -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator(color = SdColor.brand, strokeWidth = 2.dp)
            }
            error != null -> Box(Modifier.fillMaxSize(), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // error is a delegated property, so Kotlin cannot smart-cast it. This branch's
                    // null check is what makes the non-null assertion hold.
                    Text(error!!, color = SdColor.inkTertiary, fontSize = SdType.rowSub)
                    Spacer(Modifier.height(SdSpace.md))
                    SdOutlineButton("重试", Modifier.width(120.dp)) { retry++ }
                }
            }
            // Also shown when orders exist but none match the current filter.
            shown.isEmpty() -> EmptyState("还没有订单", "在「产品」里选择服务即可下单",
                icon = SdGlyph.receipt)
            else -> LazyColumn(contentPadding = PaddingValues(
                start = SdSpace.page, top = SdSpace.md, end = SdSpace.page, bottom = SdSpace.xxl),
                verticalArrangement = Arrangement.spacedBy(SdSpace.md)) {
                // orderNo is the item key, so it must be unique within shown. LazyColumn rejects
                // duplicate keys.
                items(shown, key = { it.orderNo }) { order ->
                    OrderCard(order) { onProductByName(order) }
                }
            }
        }
    }
}

/** 订单卡片：标题 + 状态标签 + 订单号/日期 + 支付方式/金额 */
@Composable
private fun OrderCard(o: Order, onClick: () -> Unit) {
    // "closed" has no filter chip but is still styled grey like "refunded". Any status not listed
    // here gets the brand colours.
    val (tagBg, tagColor) = when (o.status) {
        "paid" -> SdColor.successSoft to SdColor.success
        "pending" -> SdColor.warningSoft to SdColor.warning
        "refunded", "closed" -> SdColor.fill to SdColor.inkTertiary
        else -> SdColor.brandSoft to SdColor.brand
    }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(SdRadius.sm))
        .background(SdColor.surface).clickable(onClick = onClick).padding(SdSpace.lg)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(o.productName, color = SdColor.ink, fontSize = SdType.rowTitle,
                fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
            SdTag(o.statusLabel, tagBg, tagColor)
        }
        Spacer(Modifier.height(6.dp))
        Text("${o.orderNo} · ${formatDate(o.createdAt)}", color = SdColor.inkTertiary,
            fontSize = SdType.micro)
        Spacer(Modifier.height(SdSpace.md))
        Hairline()
        Spacer(Modifier.height(SdSpace.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Any channel not listed, including an empty one, is shown as awaiting a payment
            // method.
            val channel = when (o.channel) {
                "alipay" -> "支付宝"; "wechat" -> "微信支付"; "balance" -> "余额支付"
                else -> "待选择支付方式"
            }
            Text(channel, color = SdColor.inkTertiary, fontSize = SdType.caption,
                modifier = Modifier.weight(1f))
            Text(Money.display(o.amountCents), color = SdColor.ink, style = SdText.price)
        }
    }
}

/** 筛选项：状态键 to 显示名 */
private val orderFilters: List<Pair<String, String>> =
    listOf("all" to "全部", "pending" to "待支付", "paid" to "已支付", "refunded" to "退款")

/** 订单时间格式 "MM-dd HH:mm"；非正时间戳返回空串。 */
private fun formatDate(ts: Long): String {
    // A zero or negative timestamp yields "", so the card line ends with "orderNo · ".
    if (ts <= 0L) return ""
    // A new formatter is built on each call and uses the device's default time zone. ts is read as
    // epoch milliseconds, so 86400000 prints 01-02 in any time zone with an offset of zero or
    // more.
    return SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(ts))
}
