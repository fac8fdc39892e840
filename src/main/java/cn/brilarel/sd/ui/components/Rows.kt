/*
 * List rows and the lines between them: SettingRow (icon, title, optional value, chevron),
 * ProductRow (line-cover tile with the product glyph, name and summary, price label, an optional
 * open-site button), MetricRow (equal columns of value over label) and Hairline (a 0.5dp line,
 * inset from the start by start dp).
 */
package cn.brilarel.sd.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType

/** 细分割线；start 为左侧缩进（dp）。 */
@Composable
fun Hairline(modifier: Modifier = Modifier, start: Int = 0) {
    // Padding is applied before the height and background, so the inset strip stays unpainted and
    // the line starts start dp in. For example, start = 48 in a 360dp-wide parent draws a 312dp
    // line from 48dp to the end.
    Box(modifier.fillMaxWidth().padding(start = start.dp).height(SdSize.hairline).background(SdColor.line))
}

/** 设置行：图标 + 标题 + 右侧值（可空）+ 箭头；divider 画行底缩进分割线。 */
@Composable
fun SettingRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    divider: Boolean = true,
    onClick: () -> Unit,
) {
    // The Column puts the divider under the Row rather than inside it, so the line is not part of
    // the clickable area.
    Column(Modifier.fillMaxWidth()) {
        // clickable comes before padding, so the whole padded row, not just its content, takes the
        // tap and shows the ripple.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick)
                .padding(horizontal = SdSpace.lg, vertical = SdSpace.rowY),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the icon is decorative and the title text
            // carries the meaning.
            Icon(icon, null, Modifier.size(SdSize.iconGlyph), tint = SdColor.inkSecondary)
            Spacer(Modifier.width(SdSpace.md))
            // weight(1f) gives the title whatever width is left after the unweighted icon, value
            // and chevron are measured, which pushes them to the end. With no overflow set, a
            // too-long title is clipped rather than ellipsized.
            Text(title, Modifier.weight(1f), color = SdColor.ink, fontSize = SdType.body, maxLines = 1)
            // With a null value neither the spacer nor the text is composed, so the chevron
            // follows the title with only the xs gap.
            value?.let {
                Spacer(Modifier.width(SdSpace.sm))
                // The value is unweighted, so Row measures it before the title and a long value
                // narrows the title's share.
                Text(it, color = SdColor.inkTertiary, fontSize = SdType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(SdSpace.xs))
            Icon(SdGlyph.chevronRight, null, Modifier.size(14.dp), tint = SdColor.inkDisabled)
        }
        // The line is inset 48dp from the start; divider = false drops it, as for a card's only
        // row.
        if (divider) Hairline(start = 48)
    }
}

/**
 * 产品行：业务线封面小块叠产品字形，名称 + 一句话简介，右侧价格文案；
 * onOpenSite 非空时多一个「官网」外链按钮，整行点击走 onPreview。
 */
@Composable
fun ProductRow(
    name: String,
    summary: String,
    icon: ImageVector,
    banner: Int,
    priceLabel: String,
    divider: Boolean = true,
    onOpenSite: (() -> Unit)? = null,
    onPreview: () -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        // Taps anywhere in the row go to onPreview, except on the open-site button, whose own
        // clickable is nested inside and takes the tap first.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onPreview)
                .padding(horizontal = SdSpace.lg, vertical = SdSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clipping the Box rounds the corners of everything drawn in it, including the cropped
            // banner.
            Box(Modifier.size(SdSize.rowIcon).clip(RoundedCornerShape(SdRadius.sm)), contentAlignment = Alignment.Center) {
                // banner is a drawable resource id; Crop fills the square tile and trims the
                // overflow, and the glyph composed after it draws on top.
                Image(painterResource(banner), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Icon(icon, null, Modifier.size(SdSize.iconGlyph), tint = Color.White)
            }
            Spacer(Modifier.width(SdSpace.md))
            Column(Modifier.weight(1f)) {
                Text(name, color = SdColor.ink, style = SdText.rowTitle, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(SdSpace.xxs))
                Text(summary, color = SdColor.inkTertiary, fontSize = SdType.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(SdSpace.sm))
            Text(priceLabel, color = SdColor.brand, fontSize = SdType.caption, fontWeight = FontWeight.Medium, maxLines = 1)
            // With no onOpenSite, no button is composed and no space is kept, so the price label
            // ends the row.
            if (onOpenSite != null) {
                // This is a 32dp tap box around a 16dp icon. Unlike the other icons here it has a
                // content description, so accessibility services announce it.
                Box(Modifier.size(32.dp).clickable(onClick = onOpenSite), contentAlignment = Alignment.Center) {
                    Icon(SdGlyph.externalLink, "官网", Modifier.size(16.dp), tint = SdColor.inkTertiary)
                }
            }
        }
        // The line is inset 68dp here, against 48dp in SettingRow.
        if (divider) Hairline(start = 68)
    }
}

/** 数字速览：等分列，上值下标签。 */
@Composable
fun MetricRow(items: List<Pair<String, String>>) {
    Row(Modifier.fillMaxWidth()) {
        // Each pair is destructured as first = value, second = label, and every column gets weight
        // 1f, so n items split the width evenly: 3 items in 300dp make three 100dp columns.
        items.forEach { (value, label) ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(value, color = SdColor.ink, style = SdText.metric, maxLines = 1)
                Spacer(Modifier.height(SdSpace.xxs))
                // The label has no line limit and may wrap, and the Row keeps its default top
                // alignment, so columns can differ in height.
                Text(label, color = SdColor.inkTertiary, fontSize = SdType.caption)
            }
        }
    }
}
