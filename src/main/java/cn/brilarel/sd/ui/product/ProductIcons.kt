/*
 * Maps product and business-line ids to the icon and cover image shown for them. ICONS looks up a
 * product id, and visualOf wraps the result in a ProductVisual. lineCover picks a drawable
 * resource id by line id. Unknown or null ids fall back to a default image rather than failing.
 */
package cn.brilarel.sd.ui.product

import androidx.compose.ui.graphics.vector.ImageVector

import cn.brilarel.sd.R
import cn.brilarel.sd.ui.theme.SdGlyph

/**
 * Keys are product id strings; a null or unlisted id misses the map.
 */
private val ICONS: Map<String, ImageVector> = mapOf(
    "sd-main" to SdGlyph.building2,
    "fde-city" to SdGlyph.building,
    "yinmang" to SdGlyph.codeXml,

    "openx-console" to SdGlyph.squareTerminal,
    "openi-engine" to SdGlyph.sparkles,
    "ezagent" to SdGlyph.messageSquare,
    "sd-git" to SdGlyph.gitBranch,
    "gpu" to SdGlyph.cpu,
    "openx-pay" to SdGlyph.creditCard,
    "disk" to SdGlyph.cloud,
    "openx-v" to SdGlyph.wandSparkles,
    "openx-video" to SdGlyph.film,
    "ezwork" to SdGlyph.video,
    "ppt" to SdGlyph.presentation,
    "design" to SdGlyph.brush,
    "rag" to SdGlyph.bookOpen,
    "kf" to SdGlyph.headset,
    "mobi" to SdGlyph.phoneCall,
    "law" to SdGlyph.scale,
    "erp" to SdGlyph.boxes,
    "hrm" to SdGlyph.users,
    "eam" to SdGlyph.`package`,
    "fmm" to SdGlyph.wrench,
    "academy" to SdGlyph.graduationCap,
    "camp" to SdGlyph.flag,
    "onboard" to SdGlyph.rocket,
    "edu-center" to SdGlyph.bookMarked,
    "b2b" to SdGlyph.globe,
    "seo" to SdGlyph.trendingUp,
    "b2c" to SdGlyph.shoppingBag,
    "ham" to SdGlyph.hardHat,
    "worker" to SdGlyph.scanFace,
    "med" to SdGlyph.pill,
    "phi" to SdGlyph.hospital,
    "scs" to SdGlyph.school,
    "lps" to SdGlyph.notebookPen,
    "opengame" to SdGlyph.gamepad2,
    "game-ai" to SdGlyph.bot,
)

/**
 * For example, "gpu" yields the cpu glyph, while null or an unknown id yields layoutGrid.
 */
fun visualOf(productId: String?, lineId: String?) = ProductVisual(
    icon = ICONS[productId] ?: SdGlyph.layoutGrid,
)

/** 业务线条幅/封面图（按线归属），图片资源见 res/drawable。 */
fun lineCover(lineId: String?): Int = when (lineId) {
    "create" -> R.drawable.img_line_create
    "health" -> R.drawable.img_line_health
    "biz"    -> R.drawable.img_line_biz
    "dev"    -> R.drawable.img_line_dev
    "eco"    -> R.drawable.img_line_eco
    "edu"    -> R.drawable.img_line_edu
    "biz2"   -> R.drawable.img_line_biz2
    "city"   -> R.drawable.img_line_city
    "game"   -> R.drawable.img_line_game
    else     -> R.drawable.img_line_eco
}
