/*
 * Renders the home tab as a single lazy list whose sections are derived from an optional Catalog.
 * The sections are a header with message and profile buttons and a search entry, a hero banner, a
 * consult card, a three-column grid of business lines, recently viewed products and a short list
 * of directly priced products. A null catalog yields empty product and line lists, so only the
 * sections that don't depend on the catalog appear. The screen holds no state of its own: every
 * tap is forwarded through the callback parameters, and recently viewed ids are read from
 * UserPrefs while composing. HeroBanner, LineEntry and priceText are private helpers used only by
 * HomeScreen.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.R
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.data.Catalog
import cn.brilarel.sd.data.CatalogLine
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.PriceMode
import cn.brilarel.sd.data.UserPrefs
import cn.brilarel.sd.ui.avatar.SdAvatar
import cn.brilarel.sd.ui.components.ProductRow
import cn.brilarel.sd.ui.components.SdCard
import cn.brilarel.sd.ui.components.SectionHeader
import cn.brilarel.sd.ui.components.UnreadBadge
import cn.brilarel.sd.ui.product.lineCover
import cn.brilarel.sd.ui.product.visualOf
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

/** Home tab built from the Catalog model. */
@Composable
fun HomeScreen(
    catalog: Catalog?,
    onProductClick: (CatalogProduct) -> Unit,
    onGoLine: (CatalogLine) -> Unit,
    onGoAll: () -> Unit,
    onConsult: () -> Unit,
    onOpenMessages: () -> Unit = {},
    onGoMine: () -> Unit = {},
    userName: String? = null,
    userSub: String? = null,
    unreadMessages: Int = 0,
) {
    // A null catalog falls back to empty lists here, which hides the lines grid, the recent list
    // and the priceable list below.
    val products = catalog?.products.orEmpty()
    val lines = catalog?.lines.orEmpty()
    // Catalog order is kept, quote-only products are dropped, and the result is capped at five.
    // For example, with 9 products of which 2 are QUOTE, the first 5 of the other 7 are shown.
    val priceable = products.filter { it.mode != PriceMode.QUOTE }.take(5)
    // Ids are resolved in the order UserPrefs.recent holds them. Ids with no matching product are
    // dropped before the cap of four, so stale ids never use up a slot. Each id is found by a
    // linear scan of products.
    val recent = UserPrefs.recent.mapNotNull { id -> products.firstOrNull { it.id == id } }.take(4)

    // Each section is its own item. The lines, recent and priceable sections are emitted only when
    // their lists are non-empty, and the remaining sections keep their fixed relative order.
    LazyColumn(Modifier.fillMaxSize().background(SdColor.bg), contentPadding = PaddingValues(bottom = SdSpace.xxl)) {
        item {
            // Identity header: brand, title, message and profile buttons, search bar.
            Column(
                Modifier.fillMaxWidth().background(SdColor.surface).statusBarsPadding()
                    .padding(start = SdSpace.page, top = SdSpace.sm, end = SdSpace.page, bottom = SdSpace.md)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        painterResource(R.drawable.ic_brand),
                        null,
                        Modifier.size(36.dp).clip(RoundedCornerShape(8.dp))
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the title block all leftover width, which pushes the two
                    // 40dp buttons to the right edge. With maxLines 1 and ellipsis, long text is
                    // cut instead of growing the header.
                    Column(Modifier.weight(1f)) {
                        Text(
                            "星桥云生态", color = SdColor.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.1.sp, lineHeight = 21.sp, overflow = TextOverflow.Ellipsis, maxLines = 1
                        )
                        Spacer(Modifier.height(2.dp))
                        Text(
                            "AI落地全栈服务商", color = SdColor.inkTertiary, fontSize = SdType.micro,
                            letterSpacing = 0.3.sp, lineHeight = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1
                        )
                    }
                    // Clipping comes before clickable so the press ripple follows the rounded
                    // button shape.
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(SdRadius.btn)).clickable(onClick = onOpenMessages),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(SdGlyph.bell, "消息", Modifier.size(20.dp), tint = SdColor.inkSecondary)
                        // A zero or negative count hides the badge entirely.
                        if (unreadMessages > 0) {
                            UnreadBadge(
                                unreadMessages,
                                Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 2.dp)
                            )
                        }
                    }
                    Box(
                        Modifier.size(40.dp).clip(RoundedCornerShape(SdRadius.btn)).clickable(onClick = onGoMine),
                        contentAlignment = Alignment.Center
                    ) {
                        // A non-blank name switches the profile button from the generic person
                        // icon to an avatar. userSub is passed along unchanged and may be null.
                        if (!userName.isNullOrBlank()) {
                            SdAvatar(AvatarStore.current, userName, 28.dp, sub = userSub)
                        } else {
                            Icon(SdGlyph.person, "我的", Modifier.size(21.dp), tint = SdColor.inkTertiary)
                        }
                    }
                }
                Spacer(Modifier.height(SdSpace.md))
                // The search bar is not a text field. The whole row is one click target that opens
                // the full product list, the same destination as the hero banner and the priceable
                // section's action.
                Row(
                    Modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(SdRadius.btn))
                        .background(SdColor.surface).border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.btn))
                        .clickable(onClick = onGoAll).padding(horizontal = SdSpace.md),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(SdGlyph.search, null, Modifier.size(14.dp), tint = SdColor.inkTertiary)
                    Spacer(Modifier.width(7.dp))
                    Text("搜索产品、业务线", Modifier.weight(1f), color = SdColor.inkTertiary, fontSize = SdType.caption)
                }

            }
        }
        item { HeroBanner(onOpenAll = onGoAll, Modifier.padding(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page)) }

        // —— Consult entry ——
        item {
            // The consult card has no catalog dependency and is always shown.
            SdCard(
                Modifier.padding(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page),
                onClick = onConsult,
                contentPadding = PaddingValues(SdSpace.lg, 13.dp, SdSpace.lg, 13.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("快速办理", color = SdColor.ink, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.weight(1f))
                    Text("去咨询", color = SdColor.inkTertiary, fontSize = SdType.caption)
                }
            }
        }

        // —— Business lines grid, three per row ——
        if (lines.isNotEmpty()) {
            item {
                SdCard(
                    Modifier.padding(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page),
                    contentPadding = PaddingValues(horizontal = SdSpace.xs, vertical = 12.dp)
                ) {
                    // Lines are laid out three per row with equal weights. For 7 lines, chunked
                    // gives rows of 3, 3 and 1, and the last row gets 2 spacers so its single
                    // entry keeps a third of the width instead of stretching across.
                    lines.chunked(3).forEach { rowLines ->
                        Row(Modifier.fillMaxWidth()) {
                            rowLines.forEach { line ->
                                LineEntry(line, Modifier.weight(1f), onClick = { onGoLine(line) })
                            }
                            // Pad a short last row so entries keep their width
                            repeat(3 - rowLines.size) { Spacer(Modifier.weight(1f)) }
                        }
                    }
                }
            }
        }

        // The header and the list are separate items, and both appear only when at least one
        // recent id matched a catalog product.
        if (recent.isNotEmpty()) {
            item {
                Text(
                    "最近查看",
                    Modifier.padding(start = SdSpace.page, top = SdSpace.lg, end = SdSpace.page, bottom = SdSpace.sm),
                    color = SdColor.inkSecondary, fontSize = SdType.caption
                )
            }
            item {
                Column(
                    Modifier.padding(horizontal = SdSpace.page).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface)
                ) {
                    // Every row but the last draws a divider; with 4 recent products, indices 0 to
                    // 2 get one.
                    recent.forEachIndexed { i, p ->
                        ProductRow(
                            name = p.name, summary = p.summary, icon = visualOf(p.id, p.lineId).icon,
                            banner = lineCover(p.lineId), priceLabel = priceText(p),
                            divider = i != recent.lastIndex, onPreview = { onProductClick(p) }
                        )
                    }
                }
            }
        }

        // —— Priceable products ——
        if (priceable.isNotEmpty()) {
            item {
                // The action label counts all catalog products, quote-only ones included, not just
                // the up to five listed below.
                SectionHeader(
                    title = "可直接开通",
                    action = "全部 ${products.size} 个", modifier = Modifier.padding(horizontal = SdSpace.page), onAction = onGoAll
                )
            }
            item {
                Column(
                    Modifier.padding(horizontal = SdSpace.page).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface)
                ) {
                    // This list uses the same row layout as the recent list, including the divider
                    // on all rows but the last.
                    priceable.forEachIndexed { i, p ->
                        ProductRow(
                            name = p.name, summary = p.summary, icon = visualOf(p.id, p.lineId).icon,
                            banner = lineCover(p.lineId), priceLabel = priceText(p),
                            divider = i != priceable.lastIndex, onPreview = { onProductClick(p) }
                        )
                    }
                }
            }
        }

        // Footer
        item {
            Spacer(Modifier.height(SdSpace.lg))
        }
    }
}

/** Branding cover - drawable/img_hero. */
@Composable
private fun HeroBanner(onOpenAll: () -> Unit, modifier: Modifier = Modifier) {
    // One shape is shared by clip and border so the outline traces the clipped corners exactly.
    val shape = RoundedCornerShape(SdRadius.sm)
    Box(
        modifier.fillMaxWidth().clip(shape).background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .clickable(onClick = onOpenAll), contentAlignment = Alignment.TopStart
    ) {
        // The image sets the banner's size: its height is the width divided by 1.5, e.g. 240dp for
        // a 360dp-wide banner. Crop fills that box without empty bands.
        Image(
            painterResource(R.drawable.img_hero), null, Modifier.fillMaxWidth().aspectRatio(1.5f),
            contentScale = ContentScale.Crop
        )
        // 品牌轮廓叠层 - 品牌 / 标题 / 口号
        Column(Modifier.align(Alignment.CenterStart).padding(start = 18.dp).widthIn(max = 190.dp)) {
            // The text overlay is centered vertically at the start edge and capped at 190dp wide,
            // so it stays over the left part of the image.
            Text(
                "STARBRIDGE", color = SdColor.brand, fontSize = SdType.micro,
                fontWeight = FontWeight.Medium, letterSpacing = 0.4.sp
            )
            Spacer(Modifier.height(7.dp))
            Text(
                "深度研发\n人工智能企业应用",
                color = SdColor.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, lineHeight = 24.sp
            )
            Spacer(Modifier.height(8.dp))
            Text("自研平台 · 行业方案 · 落地交付", color = SdColor.inkTertiary, fontSize = SdType.micro)
        }
    }
}

/**
 * Draws one grid cell. The caller supplies the weight through modifier, and clickable is applied
 * before padding so the vertical padding is part of the touch area.
 */
@Composable
private fun LineEntry(line: CatalogLine, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Column(modifier.clickable(onClick = onClick).padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // Same line cover artwork as the product rows.
        Image(painterResource(lineCover(line.id)), null, Modifier.size(80.dp), contentScale = ContentScale.Fit)
        Spacer(Modifier.height(7.dp))
        Text(
            line.name, color = SdColor.ink, fontSize = SdType.caption,
            overflow = TextOverflow.Ellipsis, maxLines = 1
        )
    }
}

/**
 * The when has no else branch, so adding a PriceMode value fails compilation until this mapping
 * handles it. QUOTE products never reach the priceable list but can appear among recent products,
 * which is where the QUOTE label is used.
 */
private fun priceText(p: CatalogProduct): String = when (p.mode) {
    // Subscription prices go through toLong and Money.group and get a yearly suffix. A missing
    // priceFrom falls back to a per-year label instead.
    PriceMode.SUBSCRIPTION -> p.priceFrom?.let { "¥" + Money.group(it.toLong()) + "/年" } ?: "按年"
    // Standard prices use the product's priceText, so 99.0 reads "¥99 起". Without a price, the
    // usage-based label is shown.
    PriceMode.STANDARD -> p.priceFrom?.let { p.priceText } ?: "按量"
    PriceMode.QUOTE -> "报价"
}
