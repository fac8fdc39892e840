/*
 * Defines fixed lazy-list item bodies for the profile list: two spacing items and a centred
 * footer. Each is a top-level LazyItemScope lambda built once, with no arguments or state, so it
 * can be passed to a list item as it stands.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

/**
 * Both gap items draw only GroupGap, so they render identically.
 */
internal val accountGapItem: @Composable LazyItemScope.() -> Unit = { GroupGap() }


internal val settingsGapItem: @Composable LazyItemScope.() -> Unit = { GroupGap() }


/**
 * No bottom padding is set, so the footer ends at its last line of text, while the larger xxl top
 * padding separates it from the items above.
 */
internal val companyFooterItem: @Composable LazyItemScope.() -> Unit = {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(
                start = SdSpace.page, top = SdSpace.xxl,
                end = SdSpace.page
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("示例企业", color = SdColor.inkDisabled, fontSize = SdType.micro)
        // This fixed 4dp gap is the only space between the two small disabled-colour lines.
        Spacer(Modifier.height(4.dp))
        Text("ICP备00000000号-0", color = SdColor.inkDisabled, fontSize = SdType.micro)
    }
}
