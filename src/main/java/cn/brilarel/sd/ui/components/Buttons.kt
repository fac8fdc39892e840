/*
 * The app's three button forms: a brand-filled primary button, an outlined secondary button and
 * a gold one for the wallet's second action. Each is a rounded box with a centred label; the
 * caller sets the width through modifier, and onClick comes last so it can trail the call.
 */
package cn.brilarel.sd.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

/** 主按钮：品牌色底、白字；不可用时底色减淡且不响应点击。 */
@Composable
fun SdPrimaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = SdSize.button,
    onClick: () -> Unit,
) {
    Box(
        modifier.height(height).clip(RoundedCornerShape(SdRadius.btn))
            .background(if (enabled) SdColor.brand else SdColor.brand.copy(alpha = 0.4f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = SdSpace.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = SdColor.inkOnBrand, style = SdText.button, maxLines = 1)
    }
}

/** 描边按钮：白底、细线框、墨色字。 */
@Composable
fun SdOutlineButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = SdSize.button,
    onClick: () -> Unit,
) = BorderedButton(text, modifier, height, SdColor.surface, SdColor.lineStrong, SdColor.ink, onClick)

/** 金色按钮：暖金浅底、金描边、深金字。 */
@Composable
fun SdGoldButton(
    text: String,
    modifier: Modifier = Modifier,
    height: Dp = SdSize.button,
    onClick: () -> Unit,
) = BorderedButton(text, modifier, height, SdColor.goldSoft, SdColor.goldLine, SdColor.goldDeep, onClick)

/** The outline and gold buttons: a rounded box with a 1dp border in the given colours. */
@Composable
private fun BorderedButton(
    text: String,
    modifier: Modifier,
    height: Dp,
    fill: Color,
    edge: Color,
    ink: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(SdRadius.btn)
    Box(
        modifier.height(height).clip(shape).background(fill)
            .border(1.dp, edge, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = SdSpace.lg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = ink, style = SdText.button, maxLines = 1)
    }
}
