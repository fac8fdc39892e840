/*
 * Surfaces and fillers: SdCard (a rounded white card, tappable when onClick is given), EmptyState
 * (an image or glyph over a title and a hint, for empty lists and logged-out pages) and
 * SearchField (a one-line search input with a placeholder).
 */
package cn.brilarel.sd.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

/** 白底圆角卡片；onClick 非空时整卡可点。 */
@Composable
fun SdCard(
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
    contentPadding: PaddingValues = PaddingValues(SdSpace.lg),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The clip comes before the background and the clickable, so the fill and the ripple stay
    // inside the rounded corners. The padding is applied last, so the content is inset while the
    // whole card, padding included, responds to taps.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.surface)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(contentPadding),
        content = content,
    )
}

/** 空状态：有 image 用插图，否则有 icon 用圆底字形；下接标题与说明。 */
@Composable
fun EmptyState(title: String, hint: String, icon: ImageVector? = null, image: Int? = null) {
    // The 48dp vertical padding sets the empty state apart from anything around it.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = SdSpace.page, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // image takes precedence when both are given. With neither, only the title and the hint
        // are drawn, and there is no spacer above them.
        if (image != null) {
            // image is a drawable resource id loaded through painterResource and shown at 96dp.
            Image(painterResource(image), null, Modifier.size(96.dp))
            Spacer(Modifier.height(SdSpace.md))
        } else if (icon != null) {
            // Without an image, the glyph sits in a round tile on the fill colour.
            Box(Modifier.size(SdSize.iconTileLg).clip(CircleShape).background(SdColor.fill), contentAlignment = Alignment.Center) {
                Icon(icon, null, Modifier.size(26.dp), tint = SdColor.inkTertiary)
            }
            Spacer(Modifier.height(SdSpace.md))
        }
        // The title and the hint are centred, so text that wraps stays balanced under the picture.
        Text(title, color = SdColor.ink, fontSize = SdType.rowTitle, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(SdSpace.xs))
        Text(hint, color = SdColor.inkTertiary, fontSize = SdType.caption, textAlign = TextAlign.Center)
    }
}

/** 搜索框：放大镜 + 单行输入，空时显示 placeholder。 */
@Composable
fun SearchField(
    query: String,
    onQueryChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
) {
    // The field has a fixed 36dp height with a rounded fill background, so a long query scrolls
    // within one line instead of growing the row.
    Row(
        modifier.fillMaxWidth().height(36.dp).clip(RoundedCornerShape(SdRadius.btn))
            .background(SdColor.fill).padding(horizontal = SdSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(SdGlyph.search, null, Modifier.size(14.dp), tint = SdColor.inkTertiary)
        Spacer(Modifier.width(7.dp))
        // The Box takes the width left after the icon, and it stacks the placeholder and the input
        // at the same start position.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The placeholder is drawn under the input and only while query is empty. It uses
            // caption size, while typed text uses rowSub size.
            if (query.isEmpty()) Text(placeholder, color = SdColor.inkTertiary, fontSize = SdType.caption, maxLines = 1)
            // The field shows query and reports each edit through onQueryChange. The caller must
            // store the new value and pass it back as query, or typing has no visible effect.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                singleLine = true,
                textStyle = TextStyle(color = SdColor.ink, fontSize = SdType.rowSub),
                cursorBrush = SolidColor(SdColor.brand),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
