/*
 * Holds the fixed labels of the balance payment dialog as lambdas created once, so each
 * recomposition reuses the same instances.
 */
package cn.brilarel.sd.ui.web

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import cn.brilarel.sd.ui.theme.SdColor

internal object PayDialogLabels {
    /**
     * The RowScope receiver lets these be passed straight in as button content. The confirm label
     * is brand-colored and the cancel label uses the secondary ink color.
     */
    val confirmPayLabel: @Composable RowScope.() -> Unit = {
        Text(
            "确认支付",
            color = SdColor.brand,
            fontWeight = FontWeight.Medium,
        ) }
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            "取消",
            color = SdColor.inkSecondary,
        ) }
    val balancePayTitle: @Composable () -> Unit = {
        Text(
            "余额支付",
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        ) }
}
