/*
 * Real-name verification: a status card from the profile's Realname (label, the verified name and
 * masked number or credit code, the reject reason), and, while nothing is pending or approved, a
 * form for a person (name + ID number) or a company (name + credit code + legal name) sent through
 * runRealnameSubmit. After a submit the caller refreshes the profile, and the new status arrives
 * through realname.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Realname
import cn.brilarel.sd.ui.components.SdCard
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType
import kotlinx.coroutines.launch

/** 实名认证：当前状态 + 个人 / 企业认证表单。 */
@Composable
fun RealnameScreen(realname: Realname?, onBack: () -> Unit, onSubmitted: () -> Unit) {
    // "person" or "company", sent as it stands.
    val kind = remember { mutableStateOf("person") }
    // Holds the person's real name or the company name, depending on kind. Switching kind keeps
    // the text, so a name typed on one form carries over to the other.
    val name = remember { mutableStateOf("") }
    // The three ID fields below are kept while the other form is shown. They are not keyed on
    // realname, so a new profile status does not clear them.
    val idNo = remember { mutableStateOf("") }
    val creditCode = remember { mutableStateOf("") }
    val legalName = remember { mutableStateOf("") }
    // Set only through the holder passed to runRealnameSubmit. While true it hides the form
    // through canSubmit, even before the server reports pending.
    val justSubmitted = remember { mutableStateOf(false) }
    // The message shown under the form fields. Choosing either chip and pressing submit both reset
    // it to null.
    val error = remember { mutableStateOf<String?>(null) }
    // Disables the submit button and changes its label. Nothing in this function sets it back to
    // false; only runRealnameSubmit, which receives the holder, can.
    val busy = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A null realname gives a null status, which falls through to the grey "else" branches and
    // leaves the form open.
    val status = realname?.status
    // A pending or approved record has nothing left to fill in; rejected and none may submit again.
    val canSubmit = status != "pending" && status != "approved" && !justSubmitted.value

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        SdTopBar("实名认证", onBack)
        LazyColumn(
            contentPadding = PaddingValues(SdSpace.page),
            verticalArrangement = Arrangement.spacedBy(SdSpace.md),
        ) {
            // ── 当前状态 ──
            item {
                // Any status other than the three known strings, including null, gets the neutral
                // fill and tertiary ink.
                val (bg, fg) = when (status) {
                    "approved" -> SdColor.successSoft to SdColor.success
                    "pending" -> SdColor.warningSoft to SdColor.warning
                    "rejected" -> SdColor.dangerSoft to SdColor.danger
                    else -> SdColor.fill to SdColor.inkTertiary
                }
                SdCard {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("认证状态", Modifier.weight(1f), color = SdColor.ink, style = SdText.sectionTitle)
                        // The label text comes from the server record; "未实名" appears only when
                        // realname itself is null.
                        SdTag(realname?.label ?: "未实名", bg, fg)
                    }
                    // The submitted details, as the server masked them.
                    if (status == "pending" || status == "approved") {
                        Spacer(Modifier.height(SdSpace.sm))
                        // Any kind other than "company", including null, is shown with the person
                        // layout.
                        val detail = if (realname?.kind == "company") {
                            // listOfNotNull drops the missing parts, so name "A", creditCode null
                            // and legalName "B" join as "A · 法定代表人 B". If every part is null the
                            // line is empty.
                            listOfNotNull(realname?.name, realname?.creditCode, realname?.legalName?.let { "法定代表人 $it" })
                        } else listOfNotNull(realname?.name, realname?.idNoMasked)
                        Text(detail.joinToString(" · "), color = SdColor.inkSecondary, fontSize = SdType.rowSub)
                    }
                    // Shown only for a rejected record that carries a reason; a rejection without
                    // a reason shows just the tag.
                    if (status == "rejected") realname?.rejectReason?.let {
                        Spacer(Modifier.height(SdSpace.sm))
                        Text("驳回原因：$it", color = SdColor.danger, fontSize = SdType.caption)
                    }
                    // Once the refreshed realname reports pending, this note gives way to the
                    // masked details above. It stays only while the status has not caught up.
                    if (justSubmitted.value && status != "pending") {
                        Spacer(Modifier.height(SdSpace.sm))
                        Text("已提交，等待审核", color = SdColor.inkSecondary, fontSize = SdType.caption)
                    }
                }
            }

            // ── 认证表单 ──
            if (canSubmit) item {
                SdCard {
                    Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                        // Clearing error on a switch keeps a message about one form from showing
                        // under the other.
                        SdChip("个人认证", kind.value == "person") { kind.value = "person"; error.value = null }
                        SdChip("企业认证", kind.value == "company") { kind.value = "company"; error.value = null }
                    }
                    Spacer(Modifier.height(SdSpace.md))
                    // Every kind value other than "person" shows the three company fields.
                    if (kind.value == "person") {
                        FormField("真实姓名", name.value, "与身份证一致") { name.value = it }
                        FormField("身份证号", idNo.value, "18 位身份证号") { idNo.value = it }
                    } else {
                        FormField("企业名称", name.value, "与营业执照一致") { name.value = it }
                        FormField("统一社会信用代码", creditCode.value, "18 位数字或大写字母") { creditCode.value = it }
                        FormField("法定代表人", legalName.value, "法定代表人姓名") { legalName.value = it }
                    }
                    error.value?.let { Text(it, color = SdColor.danger, fontSize = SdType.caption) }
                    Spacer(Modifier.height(SdSpace.md))
                    SdPrimaryButton(
                        if (busy.value) "提交中…" else "提交认证", Modifier.fillMaxWidth(), enabled = !busy.value,
                    ) {
                        // The error is cleared and busy is set before launching. The button is
                        // disabled by the time a second tap could arrive.
                        error.value = null
                        busy.value = true
                        // The scope belongs to this composition, so leaving the screen cancels a
                        // submit still in flight.
                        scope.launch {
                            // Only the name is passed as a trimmed value. The other fields go as
                            // MutableState holders, so the call reads their current text and can
                            // write justSubmitted, error and busy itself.
                            runRealnameSubmit(name.value.trim(), onSubmitted, kind, idNo, creditCode, legalName, justSubmitted, error, busy)
                        }
                    }
                }
            }
        }
    }
}
