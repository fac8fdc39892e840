/*
 * Holds nine fixed colour sets, each with two gradient stops, a soft tone and an ink tone, and
 * maps any integer onto one of them.
 */
package cn.brilarel.sd.ui.avatar

import androidx.compose.ui.graphics.Color

/** 9 套渐变色，每套带柔和底色与深色前景 */
object AvatarPalette {
    data class Pal(val top: Color, val bottom: Color, val soft: Color, val ink: Color)

    val all: List<Pal> = listOf(
        Pal(Color(0xFFFF8A3D), Color(0xFFF4600B), Color(0xFFFFF1E4), Color(0xFFD9530A)),
        Pal(Color(0xFF4A94F5), Color(0xFF1B6FD6), Color(0xFFEAF2FD), Color(0xFF1B6FD6)),
        Pal(Color(0xFF4BA6B8), Color(0xFF2E7D8F), Color(0xFFE8F4F6), Color(0xFF2A7284)),
        Pal(Color(0xFFA47EE8), Color(0xFF7E4FCC), Color(0xFFF2EDFC), Color(0xFF7E4FCC)),
        Pal(Color(0xFF4AA673), Color(0xFF2F7A4F), Color(0xFFE9F5EE), Color(0xFF2F7A4F)),
        Pal(Color(0xFFC25B79), Color(0xFFA33B5C), Color(0xFFFBECF0), Color(0xFFA33B5C)),
        Pal(Color(0xFF5A90C0), Color(0xFF3C6E9E), Color(0xFFEAF1F7), Color(0xFF3C6E9E)),
        Pal(Color(0xFF9A80C4), Color(0xFF7A5EA8), Color(0xFFF1EEF8), Color(0xFF7A5EA8)),
        Pal(Color(0xFFD9B96F), Color(0xFFC8A24A), Color(0xFFFBF5E7), Color(0xFFA5822F))
    )

    /**
     * Kotlin's % keeps the sign of the dividend, so the size is added and the remainder taken
     * again to fold negatives into range: index -1 gives (-1 % 9 + 9) % 9 = 8, and index 20 gives
     * 2.
     */
    fun of(index: Int): Pal = all[((index % all.size) + all.size) % all.size]
}
