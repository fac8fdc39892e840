/*
 * Shows the catalog's products as a searchable list that can be narrowed to one product line, and
 * optionally opened at a given line. The search text and the selected line are saved state. Both
 * feed one remembered filtered list. That list drives the header area (a back bar or a page title,
 * then the search field and the line chips) and the body. The body is an empty state, a list
 * grouped by line when neither filter is active, or a flat result list. A product row either opens
 * the product's site in the browser or hands the product to onOpenProduct.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Catalog
import cn.brilarel.sd.data.CatalogProduct
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.components.ProductRow
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdPageHeader
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.components.SearchField
import cn.brilarel.sd.ui.components.openInBrowser
import cn.brilarel.sd.ui.product.lineCover
import cn.brilarel.sd.ui.product.visualOf
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

/**
 * 全部产品清单。
 * `initialLineId` 非空时作为入口直达：可搜索，且可切换 chip 在线间浏览。
 */
@Composable
fun ProductsScreen(
    catalog: Catalog?,
    onOpenProduct: (CatalogProduct) -> Unit,
    initialLineId: String? = null,
    onBack: (() -> Unit)? = null,
) {
    // The raw text is stored untrimmed so the field shows exactly what was typed; trimming happens
    // only when filtering.
    var query by rememberSaveable { mutableStateOf("") }
    // 默认带 initialLineId 入口，之后跟随它（同 tab 复点同入口时也能更新筛选）
    var lineFilter by rememberSaveable { mutableStateOf(initialLineId) }
    // Re-runs whenever initialLineId changes, so a new entry line overrides whatever chip the user
    // picked. A null id leaves the current filter untouched rather than resetting it to all.
    LaunchedEffect(initialLineId) { if (initialLineId != null) lineFilter = initialLineId }

    val context = LocalContext.current
    // A null catalog yields empty lists. The screen then shows the empty state with the
    // no-products-in-line hint, and the title meta reads a count of zero.
    val products = catalog?.products ?: emptyList()
    val lines = catalog?.lines ?: emptyList()

    // Recomputed only when the query, the line filter or the products list changes. The lines list
    // is not a key because the filter never reads it.
    val filtered = remember(query, lineFilter, products) {
        // Trimming makes a whitespace-only query match everything: "  " becomes "" and okQ is true
        // for every product.
        val q = query.trim()
        products.filter { p ->
            val okLine = lineFilter == null || p.lineId == lineFilter
            // All checks ignore case, so the query "pay" matches a product whose name, summary,
            // any highlight or host contains "Pay". Both conditions must hold for a product to be
            // kept.
            val okQ = q.isEmpty() ||
                p.name.contains(q, true) || p.summary.contains(q, true) ||
                p.highlights.any { it.contains(q, true) } || p.host.contains(q, true)
            okLine && okQ
        }
    }

    Column(Modifier.fillMaxSize().background(SdColor.bg)) {
        // 顶部固定区：有返回先出返回行，再是搜索 + 业务线过滤
        Column(
            Modifier
                .fillMaxWidth()
                .background(SdColor.surface)
                .statusBarsPadding()
                .padding(top = SdSpace.md, bottom = SdSpace.sm),
        ) {
            // Whether a back callback was supplied decides the header: a top bar with back
            // navigation, or the first-level page title.
            if (onBack != null) {
                SdTopBar(title = "全部产品", onBack = onBack)
            } else {
                // 一级 tab 直接进入：页顶标题
                Row(
                    Modifier.padding(horizontal = SdSpace.page),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The meta shows the total product count, not the number left after filtering.
                    SdPageHeader(title = "产品", modifier = Modifier.weight(1f), meta = "共 ${products.size} 个")
                }
            }
            Spacer(Modifier.height(SdSpace.md))
            SearchField(
                query = query,
                onQueryChange = { query = it },
                modifier = Modifier.padding(horizontal = SdSpace.page),
                placeholder = "搜索产品名、能力、域名",
            )
            Spacer(Modifier.height(SdSpace.md))
            LazyRow(
                contentPadding = PaddingValues(horizontal = SdSpace.page),
                horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
            ) {
                // The all chip is selected exactly when no line filter is set, and tapping it
                // clears the filter.
                item { SdChip("全部", lineFilter == null, onClick = { lineFilter = null }) }
                items(lines) { l ->
                    SdChip(
                        text = l.name,
                        selected = lineFilter == l.id,
                        onClick = { lineFilter = if (lineFilter == l.id) null else l.id },
                    )
                }
            }
        }

        if (filtered.isEmpty()) {
            // A blank query means the line filter alone emptied the list, so the hint says the
            // line has no products. Otherwise it suggests changing the keywords.
            EmptyState(
                title = "没有匹配的产品",
                hint = if (query.isBlank()) "该业务线暂无产品" else "换个关键词，或清空筛选",
                icon = SdGlyph.searchX,
            )
        } else {
            LazyColumn(contentPadding = PaddingValues(bottom = SdSpace.xxl)) {
                // This uses isBlank, matching the trim in the filter, so a whitespace-only query
                // still gets the grouped view.
                if (lineFilter == null && query.isBlank()) {
                    // 一级 tab 入口（无筛选无搜索）按业务线分组展示
                    for (line in lines) {
                        // Lines are grouped in the order of the catalog's lines list. Lines with
                        // no matching product get neither a header nor a card.
                        val group = filtered.filter { it.lineId == line.id }
                        if (group.isEmpty()) continue
                        // The "h-" and "g-" prefixes keep the header key and the card key distinct
                        // for the same line id.
                        item(key = "h-${line.id}") {
                            GroupHeader(line.name, group.size)
                        }
                        item(key = "g-${line.id}") {
                            Column(
                                Modifier.padding(horizontal = SdSpace.page)
                                    .clip(RoundedCornerShape(SdRadius.sm))
                                    .background(SdColor.surface),
                            ) {
                                // Every row except the last draws a divider. For a group of three,
                                // rows 0 and 1 get one and row 2 does not.
                                group.forEachIndexed { idx, p ->
                                    ProductRow(
                                        name = p.name,
                                        summary = p.summary,
                                        icon = visualOf(p.id, p.lineId).icon,
                                        banner = lineCover(p.lineId),
                                        priceLabel = p.priceLabel,
                                        onOpenSite = { openInBrowser(context, p.siteUrl) },
                                        onPreview = { onOpenProduct(p) },
                                        divider = idx != group.lastIndex,
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // subtab/搜索（筛选或搜索中）：平铺结果
                    item {
                        // The entire flat result sits in one lazy item, so every matching row is
                        // composed together rather than scrolled in lazily.
                        Column(
                            Modifier.padding(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page)
                                .clip(RoundedCornerShape(SdRadius.sm))
                                .background(SdColor.surface),
                        ) {
                            // The divider rule is the same as in the grouped view, counted over
                            // the whole filtered list.
                            filtered.forEachIndexed { idx, p ->
                                ProductRow(
                                    name = p.name,
                                    summary = p.summary,
                                    icon = visualOf(p.id, p.lineId).icon,
                                    banner = lineCover(p.lineId),
                                    priceLabel = p.priceLabel,
                                    onOpenSite = { openInBrowser(context, p.siteUrl) },
                                    onPreview = { onOpenProduct(p) },
                                    divider = idx != filtered.lastIndex,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 业务线分组标题：侧条 + 线名 + 计数 */
@Composable
private fun GroupHeader(title: String, count: Int) {
    // Draws a small rounded side bar, the line name, and the count passed in by the caller, which
    // is that line's group size in the grouped view.
    Row(
        Modifier.fillMaxWidth()
            .padding(start = SdSpace.page, top = SdSpace.lg, end = SdSpace.page, bottom = SdSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The pill radius on a 3 by 13 dp box rounds the bar's ends.
        Box(
            Modifier.width(3.dp).height(13.dp)
                .clip(RoundedCornerShape(SdRadius.pill)).background(SdColor.lineStrong),
        )
        Spacer(Modifier.width(SdSpace.sm))
        Text(title, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium, color = SdColor.ink)
        Spacer(Modifier.width(SdSpace.xs))
        Text(count.toString(), fontSize = SdType.micro, color = SdColor.inkTertiary)
    }
}
