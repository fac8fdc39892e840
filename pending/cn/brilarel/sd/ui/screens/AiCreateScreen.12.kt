/*
 * Renders a stateless card that lists abilities handled outside the app and offers one tappable
 * pill, which hands the tap to the caller's onOpenWeb callback. All colors, spacing, radii and
 * glyphs come from the Sd theme objects, so restyling happens there.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// Draws the bordered card listing the remaining abilities with a link that opens the web version.
@Composable
private fun MoreAbilityCard(onOpenWeb: () -> Unit) {
    // The same shape is passed to both clip and border, so the outline follows the rounded corners
    // exactly.
    val shape = RoundedCornerShape(SdRadius.sm)
    // Modifier order matters here: clip comes before background so the fill stays inside the
    // corners, and padding comes last so it insets the content, not the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        Text("还有这些能力", style = SdText.sectionTitle, color = SdColor.ink)
        Spacer(Modifier.height(6.dp))
        // The copy says these tasks take minutes to half an hour, which is why they are sent to
        // the web version.
        Text(
            "文生视频、图生视频、数字人口播、AI 配音、声音训练、LOGO 与海报、去水印 —— 这些一次要跑几分钟到半小时，放在手机里等不合适，在网页版做。",
            style = SdText.micro,
            color = SdColor.inkTertiary,
        )
        Spacer(Modifier.height(SdSpace.md))
        // Clip comes before clickable so the touch ripple stays inside the rounded pill. Padding
        // comes after it, so the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(SdColor.brandSoft)
                .clickable(onClick = onOpenWeb)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside it already labels the
            // action.
            Icon(SdGlyph.externalLink, null, Modifier.size(15.dp), SdColor.brand)
            Spacer(Modifier.width(6.dp))
            Text("打开网页版", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SdColor.brand)
        }
    }
}
