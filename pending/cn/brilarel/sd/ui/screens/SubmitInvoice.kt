/*
 * Sends an invoice request built from Compose form states. On success it hides and clears the form
 * and bumps a reload counter, and on failure it shows the error message as a hint.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.PlatformRepo

internal suspend fun submitInvoice(
    cents: Long,
    titleState: MutableState<String>,
    kindState: MutableState<String>,
    taxNoState: MutableState<String>,
    emailState: MutableState<String>,
    showFormState: MutableState<Boolean>,
    amountYuanState: MutableState<String>,
    reloadKeyState: MutableIntState,
    hintState: MutableState<String>,
    submittingState: MutableState<Boolean>
) {
    try {
        // Blank tax number and email are sent as null; the title is trimmed, and the kind is sent
        // unchanged.
        PlatformRepo.applyInvoice(
            titleState.value.trim(),
            kindState.value,
            taxNoState.value.ifBlank { null },
            emailState.value.ifBlank { null },
            cents,
        )
        showFormState.value = false
        titleState.value = ""
        taxNoState.value = ""
        emailState.value = ""
        amountYuanState.value = ""
        // Incrementing the key lets code that observes it reload; the kind field keeps its value.
        reloadKeyState.intValue++
    } catch (e: ApiException) {
        hintState.value = e.message
    } catch (e: Exception) {
        // Falls back to fixed text when the exception has no message.
        hintState.value = e.message ?: "提交失败"
    } finally {
        // This runs after success and after failure, so the submitting flag is always cleared.
        submittingState.value = false
    }
}
