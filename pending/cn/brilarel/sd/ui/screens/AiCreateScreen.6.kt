/*
 * Draws the capability picker for the create screen and holds small lookup tables for it. ModeBar
 * lays out the list of CreateMode entries as one row of equal-width cells. Each cell shows an icon
 * chosen by modeIcon from the mode's id, plus its name and credit cost. The row keeps no state of
 * its own: the caller supplies the selected id and gets the tapped id back through onPick.
 * lifeCycleLabel and the EXPOSURE and LIMBS lists turn short codes or positions into Chinese
 * labels.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.AutoFixNormal
import androidx.compose.material.icons.outlined.HighQuality
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.SlowMotionVideo
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdText

// 静图能力（文生图 / 图生图 / 无损放大 / 老照片修复）
private val STILL_MODES = setOf("t2i", "i2i", "upscale", "restore")

// 动态（视频）能力
private val MOTION_MODES = setOf("t2v", "i2v", "interp", "motion")

/**
 * Highlights only the mode whose id equals modeId, so if no id matches, no cell is highlighted. A
 * tap only reports the id through onPick, and the highlight moves only after the caller passes
 * that id back in as modeId.
 */
@androidx.compose.runtime.Composable
private fun ModeBar(
    modes: List<CreateMode>,
    modeId: String,
    onPick: (String) -> Unit
) {
    // Clip comes before background so the surface fill is rounded, and the border uses the same
    // shape. The 4dp padding makes the outer gutter match the 4dp gap between cells.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // An empty list is treated as still loading, so a placeholder text replaces the cells
        // instead of leaving the row blank.
        if (modes.isEmpty()) {
            Text(
                "正在获取能力…",
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                color = SdColor.inkTertiary, style = SdText.caption
            )
        } else modes.forEach { m ->
            val on = m.id == modeId
            // weight(1f) gives every mode an equal share of the width. For example, four modes in
            // the row each get a quarter of the space left after three 4dp gaps. clickable comes
            // after clip, so the ripple stays inside the rounded cell. The padding comes after
            // clickable, so the whole padded cell responds to taps.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(SdRadius.btn))
                    .background(if (on) SdColor.brandSoft else Color.Transparent)
                    .clickable { onPick(m.id) }
                    .padding(vertical = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is marked decorative because the name text below it describes the cell.
                // Its tint switches with the same selected flag as the text.
                Icon(
                    modeIcon(m.id),
                    contentDescription = null,
                    Modifier.size(19.dp),
                    tint = if (on) SdColor.brand else SdColor.inkSecondary
                )
                // Separates the icon from the name.
                Spacer(Modifier.height(5.dp))
                // 单行显示名称，超出部分省略
                Text(
                    m.name,
                    color = if (on) SdColor.brand else SdColor.inkSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // 积分说明
                Text(
                    "${m.credits} 积分",
                    color = if (on) SdColor.brand else SdColor.inkTertiary,
                    style = SdText.micro
                )
            }
        }
    }
}

// 由能力标识选择对应图标
private fun modeIcon(id: String): ImageVector = when (id) {
    "t2i", "i2i" -> Icons.Outlined.Image
    "t2v", "i2v" -> Icons.Outlined.Movie
    "i2i-fg", "obj-remove" -> Icons.Outlined.AutoFixNormal
    "upscale" -> Icons.Outlined.HighQuality
    "restore" -> Icons.Outlined.AutoAwesome
    "interp" -> Icons.Outlined.AutoAwesome
    "motion" -> Icons.Outlined.SlowMotionVideo
    else -> Icons.Outlined.PhotoLibrary
}

// 生命周期阶段 -> 中文名称
private fun lifeCycleLabel(t: String?): String? = when (t) {
    "embryo" -> "胚胎期"; "egg" -> "蛋期（孵化）"; "larva" -> "幼虫期"
    "pupa" -> "蛹期（羽化）"; "adult" -> "成虫期"; "revive" -> "复活"
    else -> null
}

/**
 * The labels are kept in a fixed order, so a label is found by its position, from 0 to 4.
 */
private val EXPOSURE = listOf("", "短曝光", "长曝光", "星轨", "轨迹光")

/**
 * As with EXPOSURE, a label is found by its position, here from 0 to 7, so reordering entries
 * changes which label each position yields.
 */
private val LIMBS = listOf(
    "", "头部和口器和眼", "胸（含胸足）", "腹部和尾", "翅和后翅", "全体", "倒翅", "白化体"
)
