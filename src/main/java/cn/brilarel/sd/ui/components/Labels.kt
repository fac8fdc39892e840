/*
 * Small labels: SdChip (a selectable pill, optionally with a leading glyph), SdTag (a tinted status tag, colours from the caller)
 * and UnreadBadge (a red count bubble).
 */
package cn.brilarel.sd.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdType

/** 胶囊筛选项：选中为品牌色底白字；leadingGlyph 是字前的小图标。 */
@Composable
fun SdChip(text: String, selected: Boolean, leadingGlyph: ImageVector? = null, onClick: () -> Unit) {
    // The chip has a fixed height and is clipped to CircleShape, which gives it fully round pill
    // ends. Role.Tab tells accessibility services it is one choice in a set.
    Box(
        Modifier.height(SdSize.chip).clip(CircleShape)
            .background(if (selected) SdColor.brand else SdColor.bg)
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            leadingGlyph?.let {
                // The glyph tint follows selected, so the icon and the text change colour
                // together.
                Icon(it, null, Modifier.padding(end = 4.dp).size(13.dp), tint = if (selected) SdColor.inkOnBrand else SdColor.inkSecondary)
            }
            // A selected chip uses white semibold text on the brand colour, and an unselected one
            // uses secondary ink on the page background.
            Text(
                text, color = if (selected) SdColor.inkOnBrand else SdColor.inkSecondary, fontSize = SdType.caption,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1,
            )
        }
    }
}

/** 状态标签：bg 底色、color 字色。 */
@Composable
fun SdTag(text: String, bg: Color, color: Color) {
    // The padding comes after the clip and background, so the tint fills the padded area and the
    // tag size follows its text.
    Box(
        Modifier.clip(RoundedCornerShape(SdRadius.xs)).background(bg).padding(horizontal = 6.dp, vertical = 2.dp),
    ) {
        Text(text, color = color, fontSize = SdType.micro, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}

/** 未读数红点。 */
@Composable
fun UnreadBadge(count: Int, modifier: Modifier = Modifier) {
    // The 16dp minimum keeps a one-digit count round. A wider count stretches sideways while the
    // pill radius keeps its ends round.
    Box(
        modifier.defaultMinSize(minWidth = 16.dp, minHeight = 16.dp).clip(RoundedCornerShape(SdRadius.pill))
            .background(SdColor.danger).padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The count is printed as given, including zero or many digits, so the caller decides when
        // to show the badge.
        Text(count.toString(), color = SdColor.inkOnBrand, fontSize = 10.sp, lineHeight = 12.sp, fontWeight = FontWeight.Medium)
    }
}
