/*
 * Submits a new ticket with the trimmed title and detail plus the kind; on success it calls
 * onCreated, and on an exception it shows the message, or a fallback text, in hint.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

import cn.brilarel.sd.data.PlatformRepo

/** NewTicketSheet 的提交协程体。 */
internal class NewTicketSheetSubmit(
    private val onCreated: () -> Unit,
    private val title: MutableState<String>,
    private val detail: MutableState<String>,
    private val kind: MutableState<String>,
    private val hint: MutableState<String>,
    private val submitting: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        try {
            PlatformRepo.createTicket(title.value.trim(), detail.value.trim(), kind.value)
            onCreated()
        } catch (e: Exception) {
            hint.value = e.message ?: "提交失败"
        } finally {
            // This runs in finally, so submitting resets after both success and failure.
            submitting.value = false
        }
    }
}
