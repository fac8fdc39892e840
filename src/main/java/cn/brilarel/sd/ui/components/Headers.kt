/*
 * Page and section headings: SdTopBar is the 44dp bar of a pushed page (back arrow, centred title
 * with an optional subtitle, an optional action on the right); SdPageHeader is the large title of
 * a tab page with a small meta text after it; SectionHeader titles a block inside a page, with an
 * optional tappable action on the right.
 */
package cn.brilarel.sd.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType

/**
 * 二级页顶栏。onBack 为 null 时不画返回；onAction 非空时右侧可点：有 action 文案显示文案，否则显示图标。
 */
@Composable
fun SdTopBar(
    title: String,
    onBack: (() -> Unit)? = null,
    action: String? = null,
    subtitle: String? = null,
    onAction: (() -> Unit)? = null,
) {
    // The Box overlays its children, so the back button, the title column and the action each
    // align on their own. The title stays centred whether or not either side control is present.
    Box(Modifier.fillMaxWidth().height(SdSize.topBar).background(SdColor.surface)) {
        if (onBack != null) {
            // The back hit area is a square as tall as the bar, pinned to the start edge.
            Box(
                Modifier.align(Alignment.CenterStart).size(SdSize.topBar).clickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                // The back arrow is the right-pointing chevron turned 180 degrees.
                Icon(SdGlyph.chevronRight, "返回", Modifier.size(SdSize.navIcon).rotate(180f), tint = SdColor.ink)
            }
        }
        // The 64dp side padding keeps the title clear of the back button and action areas. A long
        // title is cut with an ellipsis inside that width instead of running under them.
        Column(
            Modifier.align(Alignment.Center).padding(horizontal = 64.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title, color = SdColor.ink, fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The subtitle is one line under the title, and it is not ellipsized.
            subtitle?.let { Text(it, color = SdColor.inkTertiary, fontSize = SdType.micro, maxLines = 1) }
        }
        // The right area is drawn only when onAction is set. Action text without an onAction shows
        // nothing.
        if (onAction != null) {
            // fillMaxHeight makes the full bar height tappable, and the page padding sets the
            // width of the hit area.
            Box(
                Modifier.align(Alignment.CenterEnd).fillMaxHeight().clickable(onClick = onAction)
                    .padding(horizontal = SdSpace.page),
                contentAlignment = Alignment.Center,
            ) {
                if (action != null) {
                    Text(action, color = SdColor.brand, fontSize = SdType.body, fontWeight = FontWeight.Medium)
                } else {
                    // Without action text, a refresh glyph is shown, and it has no content
                    // description.
                    Icon(SdGlyph.refreshCw, null, Modifier.size(SdSize.iconGlyph), tint = SdColor.inkSecondary)
                }
            }
        }
    }
}

/** Tab 根页大标题，meta 为标题后的小字（如数量）。 */
@Composable
fun SdPageHeader(title: String, modifier: Modifier = Modifier, meta: String? = null) {
    // Bottom alignment puts the meta text on the title's lower edge, and the extra 3dp of bottom
    // padding lifts it slightly.
    Row(modifier, verticalAlignment = Alignment.Bottom) {
        Text(title, color = SdColor.ink, style = SdText.pageTitle)
        meta?.let {
            Spacer(Modifier.width(SdSpace.sm))
            Text(it, Modifier.padding(bottom = 3.dp), color = SdColor.inkTertiary, fontSize = SdType.caption)
        }
    }
}

/** 分区标题；action 非空时右侧显示「action ›」，点它走 onAction。 */
@Composable
fun SectionHeader(
    title: String,
    action: String? = null,
    modifier: Modifier = Modifier,
    onAction: (() -> Unit)? = null,
) {
    Row(
        modifier.fillMaxWidth().padding(top = SdSpace.lg, bottom = SdSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), color = SdColor.ink, style = SdText.sectionTitle)
        // The action label and chevron show whenever action is set. Without onAction, the
        // clickable is disabled, so the row is visible but does nothing when tapped.
        if (action != null) {
            Row(
                Modifier.clickable(enabled = onAction != null) { onAction?.invoke() },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(action, color = SdColor.inkTertiary, fontSize = SdType.caption)
                // The 12dp chevron uses the same tertiary tint as the label so the two read as one
                // link.
                Icon(SdGlyph.chevronRight, null, Modifier.size(12.dp), tint = SdColor.inkTertiary)
            }
        }
    }
}
