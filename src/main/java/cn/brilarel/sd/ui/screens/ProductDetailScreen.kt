/*
 * Shows one catalog product: a head card (line cover with the product glyph, name, line, host,
 * summary, highlights, price), then the sections of its profile card that have content, and a
 * bottom bar with the two actions. The favourite toggle sits at the top bar's right; its state is
 * read from UserPrefs while composing, so the label follows every toggle. Nothing is fetched here:
 * onOrder opens the product's entry page and onBuy runs the caller's purchase flow (for quote
 * products that is the quote / consult page).
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Catalog
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.PriceMode
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.MetricRow
import cn.brilarel.sd.ui.components.SdCard
import cn.brilarel.sd.ui.components.SdOutlineButton
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.product.lineCover
import cn.brilarel.sd.ui.product.visualOf
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType

/** 产品详情：产品详卡 + 价格 + 收藏（右上角）+ 开通 / 购买。 */
@Composable
fun ProductDetailScreen(
    p: CatalogProduct,
    catalog: Catalog?,
    onBack: () -> Unit,
    onOrder: (CatalogProduct) -> Unit,
    onBuy: (CatalogProduct) -> Unit,
) {
    // Read from Compose state, so toggling recomposes the top bar action.
    val favorite = UserPrefs.isFavorite(p.id)
    // This is null when catalog is null or has no matching line. With line name A and host h the
    // subtitle reads A · h; with a blank host it is just A, and with neither it is empty.
    val lineName = catalog?.lineOf(p.lineId)?.name
    // Copied to a local so the null check below smart-casts it for every section.
    val profile = p.profile

    // The top bar, the scrolling list and the action bar are stacked vertically.
    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        // onAction only toggles; the label changes on the next composition, when isFavorite is
        // read again.
        SdTopBar(
            "产品详情", onBack,
            action = if (favorite) "已收藏" else "收藏",
            onAction = { UserPrefs.toggleFavorite(p.id) },
        )
        // weight(1f) gives the list the height left between the top bar and the action bar, so the
        // bar stays pinned below it however long the list is.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = SdSpace.xxl),
            verticalArrangement = Arrangement.spacedBy(SdSpace.md),
        ) {
            // ── 头部：封面、名称、业务线、简介、亮点、价格 ──
            item {
                // The head spans the full width because the list has no horizontal padding and
                // page padding is applied inside the surface background here, whereas Section pads
                // outside its card.
                Column(Modifier.fillMaxWidth().background(SdColor.surface).padding(SdSpace.page)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(56.dp).clip(RoundedCornerShape(SdRadius.md)), contentAlignment = Alignment.Center) {
                            // lineCover(p.lineId) supplies the cover drawable, and visualOf(p.id,
                            // p.lineId).icon supplies the glyph drawn over it in white.
                            Image(painterResource(lineCover(p.lineId)), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                            Icon(visualOf(p.id, p.lineId).icon, null, Modifier.size(26.dp), tint = Color.White)
                        }
                        Spacer(Modifier.width(SdSpace.md))
                        Column(Modifier.weight(1f)) {
                            // Uses the sectionTitle style with its size replaced by pageTitle.
                            Text(p.name, color = SdColor.ink, style = SdText.sectionTitle, fontSize = SdType.pageTitle)
                            Spacer(Modifier.height(SdSpace.xxs))
                            // The line name is absent when the catalog does not list the product's line.
                            Text(
                                listOfNotNull(lineName, p.host.ifBlank { null }).joinToString(" · "),
                                color = SdColor.inkTertiary, fontSize = SdType.caption, maxLines = 1,
                            )
                        }
                    }
                    Spacer(Modifier.height(SdSpace.md))
                    Text(p.summary, color = SdColor.inkSecondary, style = SdText.body)
                    // The spacer and tag row are composed only when there are highlights; the tags
                    // sit in one Row, 6dp apart.
                    if (p.highlights.isNotEmpty()) {
                        Spacer(Modifier.height(SdSpace.sm))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            p.highlights.forEach { SdTag(it, SdColor.brandSoft, SdColor.brandDeepSoft) }
                        }
                    }
                    Spacer(Modifier.height(SdSpace.lg))
                    // Bottom alignment puts the price and its label on a shared bottom edge, and
                    // the label's 2dp bottom padding lifts it slightly.
                    Row(verticalAlignment = Alignment.Bottom) {
                        Text(p.priceText, color = SdColor.brand, style = SdText.price)
                        Spacer(Modifier.width(SdSpace.sm))
                        Text(p.priceLabel, Modifier.padding(bottom = 2.dp), color = SdColor.inkTertiary, fontSize = SdType.caption)
                    }
                }
            }

            // ── 产品详卡：只画有内容的分区 ──
            if (profile != null) {
                // Each conditional item adds a list entry only when its section has content, so
                // empty sections leave no card and no gap. Either a positioning text or an
                // audience list is enough for this one.
                if (profile.positioning.isNotBlank() || profile.audience.isNotEmpty()) item {
                    Section("产品定位") {
                        if (profile.positioning.isNotBlank()) Text(profile.positioning, color = SdColor.ink, style = SdText.body)
                        // The spacer comes with the audience line whenever that line shows, even
                        // if the positioning text above is blank.
                        if (profile.audience.isNotEmpty()) {
                            Spacer(Modifier.height(SdSpace.sm))
                            // Audience entries are joined with 、; for example, a and b give
                            // 适合：a、b.
                            Text("适合：" + profile.audience.joinToString("、"), color = SdColor.inkSecondary, fontSize = SdType.caption)
                        }
                    }
                }
                if (profile.outcomes.isNotEmpty()) item {
                    // Each outcome becomes a value and label pair, so n outcomes render as n equal
                    // MetricRow columns.
                    Section("客户成效") { MetricRow(profile.outcomes.map { it.value to it.label }) }
                }
                if (profile.scenes.isNotEmpty()) item {
                    // Each scene is a title over its description; a blank description leaves only
                    // the title.
                    Section("应用场景") { profile.scenes.forEach { TitledLine(it.title, it.desc) } }
                }
                if (profile.capabilities.isNotEmpty()) item {
                    Section("核心能力") { profile.capabilities.forEach { TitledLine(it.title, it.desc) } }
                }
                if (profile.deliverables.isNotEmpty()) item {
                    Section("交付内容") { profile.deliverables.forEach { Bullet(it) } }
                }
                // For example, a second step titled X with duration 3天 reads 2. X（3天）, and a blank
                // duration adds nothing.
                if (profile.process.isNotEmpty()) item {
                    Section("服务流程") {
                        // Steps are numbered from 1; the duration goes after the title when given.
                        profile.process.forEachIndexed { i, s ->
                            TitledLine("${i + 1}. ${s.title}" + if (s.duration.isNotBlank()) "（${s.duration}）" else "", s.desc)
                        }
                    }
                }
                if (profile.guarantee.isNotEmpty()) item {
                    Section("服务保障") { profile.guarantee.forEach { Bullet(it) } }
                }
                if (profile.specs.isNotEmpty()) item {
                    Section("规格参数") {
                        // Indexed so a hairline goes between rows but not after the last: 3 specs
                        // give 2 lines.
                        profile.specs.forEachIndexed { i, s ->
                            Row(Modifier.fillMaxWidth().padding(vertical = SdSpace.sm)) {
                                // The key column is a fixed 96dp, so values start at the same
                                // offset in every row.
                                Text(s.k, Modifier.width(96.dp), color = SdColor.inkTertiary, fontSize = SdType.rowSub)
                                Text(s.v, color = SdColor.ink, fontSize = SdType.rowSub)
                            }
                            if (i != profile.specs.lastIndex) Hairline()
                        }
                    }
                }
                if (profile.faq.isNotEmpty()) item {
                    // The 答： prefix makes desc non-blank, so TitledLine always shows the answer
                    // line, even for an empty answer.
                    Section("常见问题") { profile.faq.forEach { TitledLine("问：" + it.q, "答：" + it.a) } }
                }
            }
        }

        // ── 底栏：在线开通走入口页；购买走调用方的购买流程，询价产品为咨询报价 ──
        Row(
            Modifier.fillMaxWidth().background(SdColor.surface).navigationBarsPadding()
                .padding(horizontal = SdSpace.page, vertical = SdSpace.sm),
            horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
        ) {
            // Equal weights split the bar between the two buttons, and both hand p to the caller.
            SdOutlineButton("在线开通", Modifier.weight(1f)) { onOrder(p) }
            // QUOTE mode reads 咨询报价 and every other mode reads 立即购买; either way the tap goes to
            // onBuy.
            SdPrimaryButton(if (p.mode == PriceMode.QUOTE) "咨询报价" else "立即购买", Modifier.weight(1f)) { onBuy(p) }
        }
    }
}

/** 详卡分区：白底卡片，标题在上。 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The horizontal page padding on the card's modifier insets it from the screen edges, because
    // the list itself has none.
    SdCard(Modifier.padding(horizontal = SdSpace.page)) {
        Text(title, color = SdColor.ink, style = SdText.sectionTitle)
        Spacer(Modifier.height(SdSpace.sm))
        // content runs in the card's ColumnScope, so its children stack below the title.
        content()
    }
}

/**
 * Shows a medium-weight title over an optional description, and is used for scenes, capabilities,
 * process steps and FAQ entries.
 */
@Composable
private fun TitledLine(title: String, desc: String) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp)) {
        Text(title, color = SdColor.ink, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium)
        // A blank description drops both the spacer and the text.
        if (desc.isNotBlank()) {
            Spacer(Modifier.height(2.dp))
            Text(desc, color = SdColor.inkTertiary, fontSize = SdType.caption)
        }
    }
}

/**
 * Top alignment keeps the dot level with the first line when the text wraps.
 */
@Composable
private fun Bullet(text: String) {
    Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
        // The dot is set at rowSub size, while the text uses caption.
        Text("·", color = SdColor.inkTertiary, fontSize = SdType.rowSub)
        Spacer(Modifier.width(6.dp))
        Text(text, color = SdColor.inkSecondary, fontSize = SdType.caption)
    }
}
