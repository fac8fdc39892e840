/*
 * Sends one real-name request built from the form state and reports the result only through the
 * MutableState arguments and onSubmitted. The function only clears busy and never sets it.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth

// 提交一次实名认证：成功后发 onSubmitted。
// 409 不算失败，照样标记 justSubmitted 并发 onSubmitted。
// busy 在 finally 收口，任何失败都不能把按钮永久锁死。
suspend fun runRealnameSubmit(
    name: String,
    onSubmitted: () -> Unit,
    kind: MutableState<String>,
    idNo: MutableState<String>,
    creditCode: MutableState<String>,
    legalName: MutableState<String>,
    justSubmitted: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        try {
            // Only fields for the selected kind are sent: idNo for "person", and creditCode plus a
            // trimmed legalName for "company". Any other kind sends all three as null.
            val personIdNo = if (kind.value == "person") idNo.value else null
            val companyCreditCode = if (kind.value == "company") creditCode.value else null
            val companyLegalName = if (kind.value == "company") legalName.value.trim() else null
            Auth.submitRealname(kind.value, name, personIdNo, companyCreditCode, companyLegalName)
            justSubmitted.value = true
            onSubmitted()
        } catch (e: ApiException) {
            if (e.status == 409) {
                justSubmitted.value = true
                onSubmitted()
            } else {
                // Other API statuses leave justSubmitted unchanged and show the server message, or
                // a fallback when the message is null.
                error.value = e.message ?: "提交失败，请重试"
            }
        } catch (e: Exception) {
            // Non-API failures change only error before the finally block clears busy.
            error.value = e.message ?: "网络异常，请重试"
        }
    } finally {
        busy.value = false
    }
}
