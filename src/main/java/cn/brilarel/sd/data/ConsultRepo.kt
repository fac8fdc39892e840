/*
 * Keeps support contact details as Compose state, filled from the brand object of the ops config,
 * and submits sales leads. load runs on the IO dispatcher, copies the brand fields into the state
 * properties and marks them loaded, so later calls skip the request unless forced. submitLead
 * builds the JSON body with payload and posts it with the current access token. On a 409 that
 * carries a different consent version, it stores that version in CatalogRepo and posts once more.
 * isValidPhone is a separate check that callers can run before submitting.
 */
package cn.brilarel.sd.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 咨询 / 商务线索:联系方式读取与线索提交。
 *
 * 联系方式来自 /api/v1/ops/config 的 brand;线索提交到 POST /api/v1/leads。
 */
object ConsultRepo {

    /** 联系方式,来自 /api/v1/ops/config.brand。 */
    var phone by mutableStateOf("")
        private set
    var wecom by mutableStateOf("")
        private set
    var hours by mutableStateOf("")
        private set
    /** 企微二维码 URL(brand.supportWecomQr)。空=未上传。 */
    var wecomQr by mutableStateOf("")
        private set
    /** 电话咨询二维码 URL(brand.supportContactQr)。空=未上传。 */
    var contactQr by mutableStateOf("")
        private set
    /** 已成功拉取过一次 brand 配置。 */
    private var loaded = false

    /** 拉取联系方式(失败静默忽略);已拉取过且未强制时直接返回。 */
    suspend fun load(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // loaded is set only at the end of a successful pass, so a failed fetch or a response
        // without brand is retried on the next call.
        if (loaded && !force) return@withContext
        runCatching {
            val brand = Api.getJson("/api/v1/ops/config").optJSONObject("brand")
                ?: return@runCatching
            // Phone is overwritten only by a non-blank value, so an existing number survives an
            // empty field, while the other fields are replaced even when blank.
            val p = brand.optString("supportPhone").trim(); if (p.isNotBlank()) phone = p
            wecom = brand.optString("supportWecom").trim()
            hours = brand.optString("supportHours").trim()
            wecomQr = absUrl(brand.optString("supportWecomQr").trim())
            contactQr = absUrl(brand.optString("supportContactQr").trim())
            loaded = true
        }
    }

    // 二维码:相对路径 → 拼 Api.base 成绝对 URL;已是 http(s) → 直用;空 → 空 URL。
    private fun absUrl(p: String) = when {
        p.isBlank() -> ""
        p.startsWith("http://") || p.startsWith("https://") -> p
        else -> Api.base.trimEnd(*charArrayOf()) + "/" + p.trimStart(*charArrayOf())
    }

    // 协议为空时不捏造版本号
    private const val FALLBACK_CONSENT_VERSION = ""

    const val SOURCE_CONSULT = "app-consult"
    const val SOURCE_SUPPORT = "app-support"

    /**
     * POST /api/v1/leads。
     * name/phoneNo 必填;company/need/productId/bizLine 可选;附带 source 与 consentVersion。
     * 返回后端 message,空则回退固定文案。
     */
    suspend fun submitLead(
        name: String,
        phoneNo: String,
        company: String = "",
        need: String = "",
        productId: String? = null,
        bizLine: String? = null,
        source: String = SOURCE_CONSULT,
    ): String = withContext(Dispatchers.IO) {
        // 协议为空 → consentVersion 传空串;非空才随单提交。
        val ver = if (CatalogRepo.leadConsentVersion.isBlank()) FALLBACK_CONSENT_VERSION
        else CatalogRepo.leadConsentVersion
        // Errors other than ApiException propagate unchanged to the caller.
        try {
            val resp = Api.postJson(
                "/api/v1/leads",
                payload(name, phoneNo, company, need, productId, bizLine, source, ver),
                Auth.accessToken(),
            )
            resp.optString("message").ifBlank { "已收到，我们会尽快联系你" }
        } catch (e: ApiException) {
            // 409:后端回了另一个同意版本 → 覆盖本地版本后重提一次。
            val newer = if (e.status == 409) runCatching {
                JSONObject(e.body ?: "").optString("consentVersion")
            }.getOrNull() else null
            // A retry happens only when the server names a version different from the one just
            // sent, so there is at most one resend, and a failure of that retry propagates.
            if (!newer.isNullOrBlank() && newer != ver) {
                CatalogRepo.leadConsentVersion = newer
                val retryResp = Api.postJson(
                    "/api/v1/leads",
                    payload(name, phoneNo, company, need, productId, bizLine, source, newer),
                    Auth.accessToken(),
                )
                retryResp.optString("message").ifBlank { "已收到，我们会尽快联系你" }
            } else throw e
        }
    }

    private fun payload(
        name: String, phone: String, company: String, need: String,
        productId: String?, bizLine: String?, source: String, ver: String,
    ) = JSONObject().apply {
        // Name and phone are always sent trimmed; optional fields are added only when they are
        // non-blank.
        put("name", name.trim())
        put("phone", phone.trim())
        if (company.isNotBlank()) put("company", company.trim())
        if (need.isNotBlank()) put("need", need.trim())
        productId?.takeIf { it.isNotBlank() }?.let { put("productId", it) }
        bizLine?.takeIf { it.isNotBlank() }?.let { put("", it) }
        put("source", source)
        // 协议为空时传空串;非空才是真同意版本号。
        put("consentVersion", ver)
    }

    /** 校验大陆手机号(11 位、1[3-9] 开头;去掉首尾空白后整体匹配)。 */
    fun isValidPhone(raw: String): Boolean =
        Regex("1[3-9]\\d{9}").matches(raw.trim())
}
