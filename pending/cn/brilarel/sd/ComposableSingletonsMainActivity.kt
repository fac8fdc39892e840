/*
 * Holds the fixed contents of the payment-confirm and cancel buttons as lambdas that capture
 * nothing. Because each one lives in an object, every use shares one instance instead of building
 * a new lambda.
 */
package cn.brilarel.sd

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import cn.brilarel.sd.ui.theme.SdColor

internal object ComposableSingletonsMainActivity {

    // 「确认支付」文字按钮内容，零捕获的 RowScope 内容
    internal val confirmButtonContent: @Composable RowScope.() -> Unit = {
        Text("确认支付", color = SdColor.brand, fontWeight = FontWeight.Medium)
    }

    // 「取消」文字按钮内容，零捕获的 RowScope 内容
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text("取消", color = SdColor.inkSecondary)
    }

    // 「确认支付」文字（16sp），无捕获
    internal val confirmTextLambda: @Composable () -> Unit = {
        Text("确认支付", fontSize = 16.sp, fontWeight = FontWeight.Medium)
    }
}
