/*
 * Submits a consult lead via ConsultRepo, reading company and need from Compose state; on success
 * the result goes to done, and on failure the error message goes to hint.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.runtime.MutableState

import cn.brilarel.sd.data.ConsultRepo

internal suspend fun submitConsult(
    name: String,
    phone: String,
    productId: String?,
    source: String,
    company: MutableState<String>,
    need: MutableState<String>,
    done: MutableState<String?>,
    hint: MutableState<String?>,
    submitting: MutableState<Boolean>,
) {
    try {
        done.value = ConsultRepo.submitLead(
            name = name,
            phoneNo = phone,
            company = company.value,
            need = need.value,
            productId = productId,
            source = source,
        )
    } catch (e: Exception) {
        hint.value = e.message ?: "提交失败，请稍后再试"
    } finally {
        // This runs in finally, so the submitting flag clears after both success and failure.
        submitting.value = false
    }
}
