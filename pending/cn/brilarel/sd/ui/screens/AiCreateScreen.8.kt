/*
 * Draws a stateless settings card with a row of aspect-ratio tiles built from RATIOS and a
 * horizontally scrolling row of style chips built from STYLES. The selected ratio value and style
 * come in as parameters. Each tap only reports the choice through onRatio or onStyle, so the
 * caller must store the new value and pass it back before the highlight moves.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

/**
 * The value string is what onRatio reports and what selection is matched on; w and h only shape
 * the tile's thumbnail, and label is the text shown under it.
 */
data class Ratio(val value: String, val label: String, val w: Float, val h: Float)

data class Style(val name: String, val emoji: String)

/**
 * List order is the left-to-right order of the tiles, and selection compares value alone, so two
 * entries sharing a value would both light up.
 */
private val RATIOS = listOf(
    Ratio("1:1", "方形", 1f, 1f),
    Ratio("3:4", "竖版", 3f, 4f),
    Ratio("16:9", "横版", 16f, 9f)
)

/**
 * ratio is matched against Ratio.value and style against Style.name; a null style means no style
 * is chosen.
 */
@Composable
private fun ParamsCard(ratio: String, onRatio: (String) -> Unit, style: Style?, onStyle: (Style?) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(SdSpace.md)
    ) {
        Text("画面比例", color = SdColor.ink, style = SdText.sectionTitle)
        Spacer(Modifier.height(SdSpace.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
            for (r in RATIOS) {
                // If ratio matches no entry, no tile is highlighted.
                val act = ratio == r.value
                Column(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(SdRadius.btn))
                        .background(if (act) SdColor.brandSoft else SdColor.surface)
                        .border(1.dp, if (act) SdColor.brand else SdColor.line, RoundedCornerShape(SdRadius.btn))
                        .clickable { onRatio(r.value) }
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 缩略图（按宽高比缩放示意）
                    val scale = 22.dp
                    // The longer side is fixed at 22dp and the shorter one scaled to keep the
                    // ratio: 16:9 gives 22dp wide by 12.375dp high, 3:4 gives 16.5dp by 22dp, and
                    // 1:1 gives 22dp square.
                    Box(
                        modifier = Modifier
                            .size(
                                width = scale * r.w / maxOf(r.w, r.h),
                                height = scale * r.h / maxOf(r.w, r.h)
                            )
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (act) SdColor.brand else SdColor.inkDisabled)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        r.label, fontSize = 12.sp,
                        fontWeight = if (act) FontWeight.Medium else FontWeight.Normal,
                        color = if (act) SdColor.brand else SdColor.inkSecondary
                    )
                }
            }
        }
        Spacer(Modifier.height(SdSpace.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("风格", color = SdColor.ink, style = SdText.sectionTitle, modifier = Modifier.weight(1f))
            // The clear link appears only while a style is chosen, and tapping it reports null.
            if (style != null) {
                Text(
                    "不限", fontSize = 12.sp, color = SdColor.inkTertiary,
                    modifier = Modifier.clip(RoundedCornerShape(SdRadius.xs))
                        .clickable { onStyle(null) }.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Spacer(Modifier.height(SdSpace.sm))
        // 风格横向胶囊
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)
        ) {
            for (s in STYLES) {
                // Selection compares names rather than whole Style objects, so any style with the
                // same name counts as selected. Tapping the selected chip reports null to clear
                // it, and tapping any other chip reports that style.
                SdChip(
                    text = "${s.name}",
                    selected = style?.name == s.name,
                    onClick = { onStyle(if (style?.name == s.name) null else s) }
                )
            }
        }
    }
}
