/*
 * Defines three fixed lazy-list item bodies for the invoices list: a section heading, a centred
 * loading spinner and an empty-state placeholder. Each is a top-level val holding a LazyItemScope
 * lambda, so every instance is built once and can be passed to a list item as it stands. None
 * takes arguments or reads state, so the caller decides which one shows.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.components.EmptyState
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

internal val sectionTitleItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "开票记录",
        modifier = Modifier
            .padding(
                start = SdSpace.page,
                top = SdSpace.xl,
                end = SdSpace.page,
                bottom = SdSpace.sm
            ),
        color = SdColor.ink,
        fontSize = SdType.sectionTitle,
        fontWeight = FontWeight.Medium
    )
}


/**
 * Full width plus 40dp of padding above and below gives the spinner a fixed-height band, and
 * Alignment.Center keeps it in the middle of that band.
 */
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        Modifier
            .fillMaxWidth()
            .padding(0.dp, 40.dp),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = SdColor.brand, strokeWidth = 2.dp)
    }
}


/**
 * Text, subtitle and glyph are all fixed, so this item looks the same wherever it is used.
 */
internal val emptyStateItem: @Composable LazyItemScope.() -> Unit = {
    EmptyState("还没有开票记录", "消费后可在这里申请电子发票", SdGlyph.fileText)
}
