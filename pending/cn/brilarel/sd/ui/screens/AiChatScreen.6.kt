/*
 * Renders a Starter as a rounded, bordered, clickable column, using the shared theme tokens for
 * colour, spacing, corner radius and text styles.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText

// Draws one tappable card with an icon, a title and a subtitle.
@Composable
private fun StarterCard(
    starter: Starter,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape serves both the clip and the border, so the background, the tap ripple and the
    // outline share the same corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    // Modifier order matters: clip comes before background so the fill is rounded, and clickable
    // comes before padding so the padded area also responds to taps.
    Column(
        modifier = modifier
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = SdSpace.md, vertical = SdSpace.lg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A null description leaves the icon to accessibility services as decoration, so the title
        // text carries the meaning.
        Icon(
            starter.icon,
            contentDescription = null,
            tint = SdColor.ink,
            modifier = Modifier.size(20.dp),
        )
        Spacer(Modifier.height(SdSpace.sm))
        Text(starter.title, color = SdColor.ink, style = SdText.rowTitle)
        // This gap is smaller than the one above the title, which keeps the title and subtitle
        // visually grouped.
        Spacer(Modifier.height(3.dp))
        Text(starter.sub, color = SdColor.inkTertiary, style = SdText.micro)
    }
}
