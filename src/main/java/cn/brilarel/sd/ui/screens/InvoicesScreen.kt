/*
 * Shows the invoice screen: a static notes card, a collapsible form for requesting an invoice, and
 * the current invoice list. All state lives in local remembered values. A LaunchedEffect keyed on
 * a refresh counter fetches the list. A successful form submission bumps that counter, which
 * reloads the list. InvoiceRow, FormField and formatDate are stateless helpers that only render
 * what they are given.
 */
package cn.brilarel.sd.ui.screens

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Invoice
import cn.brilarel.sd.data.Money
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.ui.components.Hairline
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTag
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 发票 —— 开票说明、申请开票表单(个人/企业切换)与发票列表。 */
@Composable
fun InvoicesScreen(onBack: () -> Unit, onLogin: () -> Unit) {
    // Replaced only when a fetch succeeds, so a failed reload keeps the previous list on screen.
    var invoices by remember { mutableStateOf<List<Invoice>>(emptyList()) }
    // Starts true so the first frame shows the loading item before the effect has run.
    var loading by remember { mutableStateOf(true) }
    // 递增即重新加载列表
    var refresh by remember { mutableIntStateOf(0) }

    // Controls whether the form item is added to the LazyColumn.
    var showForm by remember { mutableStateOf(false) }
    // Enabled only while the form is open, so back first collapses the form. When the form is
    // closed, this handler is disabled and back goes to other handlers.
    BackHandler(showForm) { showForm = false }
    // Holds one of the literal strings "personal" or "company". It is compared directly below and
    // sent unchanged in the request.
    var kind by remember { mutableStateOf("personal") }
    var title by remember { mutableStateOf("") }
    // Keeps its text when the kind switches back to personal, even though the field is then
    // hidden. It is still sent, trimmed, in the request.
    var taxNo by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Disables the submit button while a request is in flight, so repeated taps cannot launch a
    // second request.
    var submitting by remember { mutableStateOf(false) }
    // Null hides the error text. It holds either a validation message or a failed request's
    // message.
    var formError by remember { mutableStateOf<String?>(null) }

    // Tied to this composition, so a pending submission is cancelled if the screen leaves
    // composition.
    val scope = rememberCoroutineScope()

    // Runs once on entry because refresh starts at 0, and again each time refresh changes.
    LaunchedEffect(refresh) {
        loading = true
        // Any failure but a cancellation is swallowed. An ApiException with status 401 calls
        // onLogin, while other errors just leave the old list.
        runCatching { PlatformRepo.invoices(30) }
            .onSuccess { invoices = it }
            .onFailure {
                if (it is CancellationException) throw it
                if (it is ApiException && it.status == 401) onLogin()
            }
        // Reached after success or failure, because runCatching catches the exception instead of
        // rethrowing it.
        loading = false
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(SdColor.bg)
            .statusBarsPadding(),
    ) {
        SdTopBar("发票管理", onBack)
        LazyColumn(contentPadding = PaddingValues(bottom = SdSpace.xxl)) {
            // ── 开票说明 + 申请入口 ──
            item {
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(SdColor.surface)
                        .padding(SdSpace.page),
                ) {
                    Text("开票说明", color = SdColor.ink, fontSize = SdType.sectionTitle, fontWeight = FontWeight.Medium)
                    Spacer(Modifier.height(SdSpace.sm))
                    // Fixed explanatory lines, each drawn as a bullet row.
                    listOf(
                        "全平台消费可合并开票，不区分业务线",
                        "充值款需消费后开票，未消费部分不可开",
                        "企业抬头须填写税号，个人抬头可留空",
                        "电子发票 1 个工作日内发送至邮箱",
                    ).forEach { line ->
                        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.Top) {
                            Text("·", color = SdColor.inkTertiary, fontSize = SdType.rowSub)
                            Spacer(Modifier.width(6.dp))
                            Text(line, color = SdColor.inkSecondary, fontSize = SdType.caption)
                        }
                    }
                    Spacer(Modifier.height(SdSpace.md))
                    // The same button opens and closes the form. Its label reflects the current
                    // state.
                    SdPrimaryButton(
                        text = if (showForm) "收起申请" else "申请开票",
                        modifier = Modifier.fillMaxWidth(),
                        onClick = { showForm = !showForm },
                    )
                }
            }

            // ── 申请开票表单(可展开)──
            if (showForm) {
                // Present only while showForm is true. Collapsing the form removes this item
                // entirely, but the field values survive in state.
                item {
                    Column(
                        Modifier
                            .padding(SdSpace.page)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(SdRadius.sm))
                            .background(SdColor.surface)
                            .padding(SdSpace.page),
                    ) {
                        Row(Modifier, verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                            SdChip("个人", kind == "personal") { kind = "personal" }
                            SdChip("企业", kind == "company") { kind = "company" }
                        }
                        Spacer(Modifier.height(SdSpace.md))
                        FormField("发票抬头", title, "个人姓名或企业全称") { title = it }
                        // The tax number input exists only for company invoices. Validation below
                        // requires it only in that case.
                        if (kind == "company") {
                            FormField("税号", taxNo, "统一社会信用代码") { taxNo = it }
                        }
                        FormField("接收邮箱", email, "用于接收电子发票") { email = it }
                        // The decimal keyboard is only a hint, and free text can still be entered.
                        // The click handler parses the text and rejects anything unparsable.
                        FormField("开票金额（元）", amount, "如 1980.00", KeyboardType.Decimal) { amount = it }

                        // Shown between the fields and the submit button whenever an error is set.
                        formError?.let { msg ->
                            Spacer(Modifier.height(SdSpace.sm))
                            Text(msg, color = SdColor.danger, fontSize = SdType.caption)
                        }
                        Spacer(Modifier.height(SdSpace.lg))
                        SdPrimaryButton(
                            text = if (submitting) "提交中…" else "提交申请",
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !submitting,
                            onClick = {
                                val cents = Math.round((amount.trim().toDoubleOrNull() ?: 0.0) * 100)
                                when {
                                    // Checks run in order and only the first failing check sets
                                    // its message. The amount is parsed as a double and rounded to
                                    // cents. For example, "19.9" becomes 1990, while "abc" or
                                    // blank becomes 0.0 and then 0. The email is not checked.
                                    title.isBlank() -> formError = "请填写发票抬头"
                                    kind == "company" && taxNo.isBlank() -> formError = "企业发票必须填写税号"
                                    // Zero also covers blank or unparsable input, and any amount
                                    // below half a cent, such as "0.004", which rounds to 0.
                                    cents <= 0 -> formError = "请填写正确的开票金额"
                                    else -> {
                                        // Clears any earlier error before the request starts.
                                        formError = null
                                        // Set before launching, so the button is disabled within
                                        // the same click.
                                        submitting = true
                                        scope.launch {
                                            runCatching {
                                                // Text fields are trimmed here, while the stored
                                                // values stay untrimmed. amountCents uses the cents
                                                // value validated above.
                                                PlatformRepo.applyInvoice(title.trim(), kind, taxNo.trim(), email.trim(), cents)
                                            }.onSuccess {
                                                // On success the form closes and its text fields are
                                                // cleared. The selected kind is kept for the next
                                                // request.
                                                showForm = false
                                                title = ""; taxNo = ""; email = ""; amount = ""
                                                // Changing the key restarts the LaunchedEffect
                                                // above, which reloads the list.
                                                refresh++
                                            }.onFailure {
                                                // Shows the exception message cut to at most 60
                                                // characters, or a fixed fallback when the message
                                                // is null.
                                                formError = (it.message ?: "提交失败").take(60)
                                            }
                                            // Runs after either outcome, so the button is enabled
                                            // again.
                                            submitting = false
                                        }
                                    }
                                }
                            },
                        )
                    }
                }
            }

            // ── 发票列表 ──
            item(content = sectionTitleItem)
            when {
                // Loading is checked first, so during any reload the list is replaced by the
                // loading item, even if old data exists.
                loading -> item(content = loadingItem)
                invoices.isEmpty() -> item(content = emptyStateItem)
                else -> item {
                    Column(
                        Modifier
                            .padding(horizontal = SdSpace.page)
                            .clip(RoundedCornerShape(SdRadius.sm))
                            .background(SdColor.surface),
                    ) {
                        // All rows render inside one lazy item, so the whole list is composed at
                        // once. Every row except the last gets a divider.
                        invoices.forEachIndexed { i, inv -> InvoiceRow(inv, showDivider = i != invoices.lastIndex) }
                    }
                }
            }
        }
    }
}

/**
 * Colors the status tag by the raw status string: "issued" uses the success colors, "rejected" the
 * danger colors, and any other value the warning colors. The tag text comes from statusLabel.
 */
@Composable
private fun InvoiceRow(inv: Invoice, showDivider: Boolean) {
    val (statusBg, statusFg) = when (inv.status) {
        "issued" -> SdColor.successSoft to SdColor.success
        "rejected" -> SdColor.dangerSoft to SdColor.danger
        else -> SdColor.warningSoft to SdColor.warning
    }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = SdSpace.lg, vertical = SdSpace.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    inv.title,
                    color = SdColor.ink,
                    fontSize = SdType.rowSub,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // Any kind other than "company" is shown as personal. An empty date gives a line
                // that starts with the separator.
                Text(
                    "${formatDate(inv.createdAt)} · ${if (inv.kind == "company") "企业" else "个人"}",
                    color = SdColor.inkTertiary,
                    fontSize = SdType.micro,
                )
            }
            Spacer(Modifier.width(SdSpace.sm))
            Column(horizontalAlignment = Alignment.End) {
                // Money.display formats the amount from the integer cents value.
                Text(Money.display(inv.amountCents), color = SdColor.ink, fontSize = SdType.rowSub, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(4.dp))
                SdTag(inv.statusLabel, statusBg, statusFg)
            }
        }
        // Omitted on the last row, so the card does not end with a line.
        if (showDivider) Hairline(start = 16)
    }
}

/**
 * Draws a labelled single-line input. A placeholder text is stacked under the BasicTextField
 * inside one Box, because BasicTextField draws no placeholder of its own.
 */
@Composable
internal fun FormField(
    label: String,
    value: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    onChange: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = SdSpace.md)) {
        Text(label, color = SdColor.inkTertiary, fontSize = SdType.micro)
        Spacer(Modifier.height(5.dp))
        Box(
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(SdColor.fill)
                .padding(horizontal = SdSpace.md),
            contentAlignment = Alignment.CenterStart,
        ) {
            // Drawn before the text field, so the field sits on top and still receives touches. It
            // disappears as soon as the value is non-empty.
            if (value.isEmpty()) {
                Text(placeholder, color = SdColor.inkDisabled, fontSize = SdType.rowSub)
            }
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = LocalTextStyle.current.merge(TextStyle(color = SdColor.ink, fontSize = SdType.rowSub)),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Formats the date as month-day only, with no year, using the device's default time zone. Zero or
 * negative timestamps give an empty string.
 */
private fun formatDate(ms: Long): String =
    if (ms <= 0) "" else SimpleDateFormat("MM-dd", Locale.CHINA).format(Date(ms))
