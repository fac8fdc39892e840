/*
 * Builds the app's Material 3 theme from two fixed color schemes and a small type scale. The light
 * scheme is drawn from SdColor tokens, while the dark scheme uses literal values. SdTheme picks
 * one scheme by its flag and hands it, with the typography, to MaterialTheme, so every composable
 * inside content reads colors and text styles from MaterialTheme.
 */
package cn.brilarel.sd.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 深色配色 */
private val DarkScheme = darkColorScheme(
    primary = Color(0xFF6FA8DC),
    onPrimary = Color(0xFF0F2436),
    primaryContainer = Color(0xFF24394C),
    onPrimaryContainer = Color(0xFFDCE9F7),
    background = Color(0xFF0B1620),
    onBackground = Color(0xFFE8EEF3),
    surface = Color(0xFF132230),
    onSurface = Color(0xFFE8EEF3),
    surfaceVariant = Color(0xFF1A2B3A),
    onSurfaceVariant = Color(0xFF9DB3C4),
    outline = Color(0xFF2A3D4F),
    error = Color(0xFFF09595),
)

/** 亮色配色 */
private val LightScheme = lightColorScheme(
    primary = SdColor.brand,
    onPrimary = SdColor.surface,
    primaryContainer = SdColor.brandSoft,
    onPrimaryContainer = SdColor.brandDeep,
    background = SdColor.bg,
    onBackground = SdColor.ink,
    surface = SdColor.surface,
    onSurface = SdColor.ink,
    surfaceVariant = SdColor.bg,
    onSurfaceVariant = SdColor.inkSecondary,
    outline = SdColor.line,
    error = SdColor.danger,
)

/**
 * Only six text styles are set, and the other Typography slots keep Material 3 defaults. All use
 * the platform default font. Line height is 8 sp above font size for the four larger styles, and 6
 * and 5 sp for the two smallest.
 */
private val SdTypography = Typography(
    displaySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 28.sp, lineHeight = 36.sp, fontWeight = FontWeight.Medium),
    headlineSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 20.sp, lineHeight = 28.sp, fontWeight = FontWeight.Medium),
    titleMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 16.sp, lineHeight = 24.sp, fontWeight = FontWeight.Medium),
    bodyMedium = TextStyle(fontFamily = FontFamily.Default, fontSize = 14.sp, lineHeight = 22.sp, fontWeight = FontWeight.Normal),
    bodySmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 12.sp, lineHeight = 18.sp, fontWeight = FontWeight.Normal),
    labelSmall = TextStyle(fontFamily = FontFamily.Default, fontSize = 11.sp, lineHeight = 16.sp, fontWeight = FontWeight.Normal),
)

@Composable
fun SdTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit,
) {
    // darkTheme defaults to false and nothing here reads the system setting, so callers must pass
    // true to get the dark scheme.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        typography = SdTypography,
        content = content,
    )
}
