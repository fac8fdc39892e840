/*
 * Renders the prompt-entry card of a creation screen. The header title depends on whether the
 * mode's id is "copy", and a length counter sits beside it, above a text field with a placeholder
 * overlay and a row of actions. The composable keeps no state; the caller owns the prompt and gets
 * every edit through onPromptChange, including the empty string sent by the clear action.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// PromptCard: a bordered card with a description header, a character counter,
// a prompt text field, and the inspire and clear actions.
@Composable
private fun PromptCard(
    mode: CreateMode,
    prompt: String,
    onPromptChange: (String) -> Unit,
    onInspire: () -> Unit,
) {
    // One shape is shared by clip and border so the background and outline follow the same rounded
    // corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the title take all leftover width, which pushes the counter to the
            // right edge.
            Text(
                text = if (mode.id == "copy") "需求描述" else "画面描述",
                style = SdText.sectionTitle, color = SdColor.ink, modifier = Modifier.weight(1f),
            )
            // The counter shows String.length, so a prompt of 10 Chinese characters reads
            // "10/2000".
            Text("${prompt.length}/2000", style = SdText.micro, color = SdColor.inkDisabled)
        }
        Spacer(Modifier.height(SdSpace.sm))
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 88.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(SdColor.fill)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // BasicTextField has no placeholder of its own, so one is drawn in the same
            // TopStart-aligned Box only while the prompt is empty. A blank mode.hint, empty or
            // whitespace only, falls back to the default text.
            if (prompt.isEmpty()) {
                Text(
                    mode.hint.ifBlank { "描述你想要的画面" },
                    style = SdText.body, color = SdColor.inkDisabled,
                )
            }
            // Declared after the placeholder, so it is drawn on top and receives the taps.
            BasicTextField(
                value = prompt, onValueChange = onPromptChange,
                textStyle = TextStyle(color = SdColor.ink, fontSize = 14.sp, lineHeight = 22.sp),
                cursorBrush = SolidColor(SdColor.brand),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(SdSpace.sm))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before clickable so the ripple keeps the rounded corners, and padding
            // after clickable widens the tappable area.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clip(RoundedCornerShape(SdRadius.btn)).clickable(onClick = onInspire)
                    .padding(horizontal = 2.dp, vertical = 4.dp),
            ) {
                Icon(SdGlyph.sparkles, null, Modifier.size(14.dp), tint = SdColor.brand)
                Spacer(Modifier.width(5.dp))
                Text("换个灵感", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = SdColor.brand)
            }
            // The weighted spacer pushes the clear action to the far right.
            Spacer(Modifier.weight(1f))
            // Clear appears only for a non-empty prompt. It sends "" through onPromptChange, and
            // that brings the placeholder back.
            if (prompt.isNotEmpty()) {
                Text(
                    "清空",
                    fontSize = 12.sp, color = SdColor.inkTertiary,
                    modifier = Modifier.clip(RoundedCornerShape(SdRadius.xs))
                        .clickable { onPromptChange("") }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
        }
    }
}
