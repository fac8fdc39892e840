/*
 * Consult and support: the support contacts from the ops config (phone to dial, WeCom, hours and
 * the two QR codes fetched with loadRemoteQr), the lead form sent through submitConsult with
 * ConsultRepo.isValidPhone as its phone check, and an entry to tickets (login first). The lead's
 * result message replaces the form once it is sent.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.ConsultRepo
import cn.brilarel.sd.ui.components.SdCard
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.components.SettingRow
import cn.brilarel.sd.ui.components.dialPhone
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import cn.brilarel.sd.ui.theme.SdType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 业务咨询 / 联系客服：联系方式、二维码、留资表单、工单入口。 */
@Composable
fun ConsultScreen(
    source: String,
    productId: String?,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onOpenTickets: () -> Unit,
) {
    // dialPhone needs this Context to start the dial.
    val ctx = LocalContext.current
    // Coroutines launched here for submission are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    // company and need, like done, hint and submitting, are kept as State objects because
    // submitConsult receives the holders themselves, while name and phone are passed as their
    // current strings.
    val company = remember { mutableStateOf("") }
    val need = remember { mutableStateOf("") }
    // The lead's result message; non-null once sent, and the form gives way to it.
    val done = remember { mutableStateOf<String?>(null) }
    // The validation message is shown in the danger colour above the button; null hides it.
    val hint = remember { mutableStateOf<String?>(null) }
    // While true, it disables the submit button and switches its label to the in-progress text.
    val submitting = remember { mutableStateOf(false) }

    // Keyed on Unit, so the config load runs once when the screen enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { ConsultRepo.load() }

    Column(Modifier.fillMaxSize().background(SdColor.bg).statusBarsPadding()) {
        // Only SOURCE_SUPPORT gets the support title; every other source shows the consult title.
        SdTopBar(if (source == ConsultRepo.SOURCE_SUPPORT) "联系客服" else "业务咨询", onBack)
        LazyColumn(
            contentPadding = PaddingValues(SdSpace.page),
            verticalArrangement = Arrangement.spacedBy(SdSpace.md),
        ) {
            // ── 联系方式 ──
            item {
                SdCard(contentPadding = PaddingValues(0.dp)) {
                    // ifBlank { null } turns a blank number into no value text, so SettingRow
                    // omits it. The tap still passes ConsultRepo.phone to dialPhone as it is.
                    SettingRow(SdGlyph.phoneCall, "电话咨询", value = ConsultRepo.phone.ifBlank { null }) {
                        dialPhone(ctx, ConsultRepo.phone)
                    }
                    Column(Modifier.padding(horizontal = SdSpace.lg, vertical = SdSpace.md)) {
                        // Each line is composed only when its config value is non-blank.
                        if (ConsultRepo.wecom.isNotBlank()) {
                            Text("企业微信：" + ConsultRepo.wecom, color = SdColor.inkSecondary, fontSize = SdType.rowSub)
                        }
                        if (ConsultRepo.hours.isNotBlank()) {
                            Text("服务时间：" + ConsultRepo.hours, color = SdColor.inkTertiary, fontSize = SdType.caption)
                        }
                    }
                }
            }
            // Tickets need an account, so a logged-out tap goes to login first.
            item {
                SdCard(contentPadding = PaddingValues(0.dp)) {
                    // divider = false because this row is alone in its card.
                    SettingRow(SdGlyph.fileText, "工单与售后", value = "已购服务的问题", divider = false) {
                        // Login state is checked at tap time, not when the row is composed.
                        if (Auth.isLoggedIn()) onOpenTickets() else onLogin()
                    }
                }
            }
            // Each code shows only when its URL is set and the image could be fetched.
            if (ConsultRepo.wecomQr.isNotBlank() || ConsultRepo.contactQr.isNotBlank()) item {
                // Once either URL is set, both cards are composed, and the one with a blank URL
                // shows the placeholder text.
                Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.md)) {
                    // Equal weights give the two cards half the row each.
                    QrCard("企业微信扫码", ConsultRepo.wecomQr, Modifier.weight(1f))
                    QrCard("扫码电话咨询", ConsultRepo.contactQr, Modifier.weight(1f))
                }
            }

            // ── 留资表单 ──
            item {
                SdCard {
                    Text("留下联系方式", color = SdColor.ink, style = SdText.sectionTitle)
                    Spacer(Modifier.height(SdSpace.xs))
                    Text("顾问会在 1 个工作日内联系你", color = SdColor.inkTertiary, fontSize = SdType.caption)
                    Spacer(Modifier.height(SdSpace.md))
                    // The value is copied to a local so the null check smart-casts, since
                    // State.value itself cannot be smart-cast.
                    val sent = done.value
                    if (sent != null) {
                        Text(sent, color = SdColor.success, style = SdText.body)
                        // This returns from the card's content lambda only, skipping the fields,
                        // hint and button below; their remembered values stay intact.
                        return@SdCard
                    }
                    FormField("称呼", name, "怎么称呼你") { name = it }
                    // KeyboardType.Phone only chooses the keyboard and does not filter input; the
                    // number is checked by isValidPhone on submit.
                    FormField("手机号", phone, "11 位手机号", KeyboardType.Phone) { phone = it }
                    FormField("公司（选填）", company.value, "公司或团队名称") { company.value = it }
                    FormField("需求（选填）", need.value, "想解决什么问题") { need.value = it }
                    hint.value?.let { Text(it, color = SdColor.danger, fontSize = SdType.caption) }
                    Spacer(Modifier.height(SdSpace.md))
                    SdPrimaryButton(
                        if (submitting.value) "提交中…" else "提交", Modifier.fillMaxWidth(), enabled = !submitting.value,
                    ) {
                        // Checks run in order and stop at the first failure, so a blank name with
                        // a bad phone shows only the name hint. Company and need are never
                        // checked.
                        when {
                            name.isBlank() -> hint.value = "请填写称呼"
                            !ConsultRepo.isValidPhone(phone) -> hint.value = "请填写正确的手机号"
                            else -> {
                                // Clears any earlier hint before the request starts.
                                hint.value = null
                                // Set before launching, so the button is disabled on the next
                                // recomposition.
                                submitting.value = true
                                scope.launch {
                                    // name and phone go in as the strings captured at tap time.
                                    submitConsult(name, phone, productId, source, company, need, done, hint, submitting)
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun QrCard(label: String, url: String, modifier: Modifier) {
    // Keyed on url, so a new URL restarts the load, and the initial null shows the placeholder
    // until a bitmap arrives.
    val bmp by produceState<ImageBitmap?>(null, url) {
        // A blank URL skips the fetch. Otherwise loadRemoteQr runs on the IO dispatcher, off the
        // main thread, and a null result keeps the placeholder.
        value = if (url.isBlank()) null else withContext(Dispatchers.IO) { loadRemoteQr(url) }
    }
    SdCard(modifier) {
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            // The label doubles as the image's content description.
            bmp?.let { Image(it, label, Modifier.size(120.dp)) }
                ?: Text("暂无二维码", color = SdColor.inkDisabled, fontSize = SdType.caption)
        }
        Spacer(Modifier.height(SdSpace.sm))
        // align works here because SdCard's content runs in a ColumnScope.
        Text(label, Modifier.align(Alignment.CenterHorizontally), color = SdColor.inkSecondary, fontSize = SdType.caption)
    }
}
