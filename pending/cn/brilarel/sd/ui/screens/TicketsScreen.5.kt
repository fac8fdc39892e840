/*
 * Shows a dialog for filing a new ticket: the user picks one of three category chips, types a
 * title and an optional description, and submits. Submission runs in a coroutine tied to the
 * dialog's composition and passes the trimmed text plus the category key to SdClient.createTicket,
 * then calls onCreated. If the call throws, the exception message appears under the fields and the
 * button unlocks again. DialogField draws each labelled text input, with a hint shown while it is
 * empty.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import kotlinx.coroutines.launch

/**
 * All form state is held with remember, so it lives only while this dialog stays in composition
 * and starts from an empty form with the support category.
 */
@Composable
private fun NewTicketSheet(onDismiss: () -> Unit, onCreated: () -> Unit) {
    var title by remember { mutableStateOf("") }
    var detail by remember { mutableStateOf("") }
    var category by remember { mutableStateOf("support") }
    // Set true on tap and cleared only on failure, so after a successful call the confirm button
    // stays disabled and a second tap cannot send a duplicate ticket.
    var submitting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // This scope is cancelled when the dialog leaves composition, which also cancels a submit
    // coroutine that is still running.
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = title.isNotBlank() && !submitting,
                onClick = {
                    submitting = true
                    error = null
                    scope.launch {
                        try {
                            // Text is trimmed only here, on send. The enabled check uses
                            // isNotBlank, so a title of only spaces never reaches this call.
                            SdClient.createTicket(title.trim(), detail.trim(), category)
                            // Reached only when createTicket returns without throwing.
                            onCreated()
                        } catch (e: Exception) {
                            // Any Exception is caught, so the dialog stays open and shows the
                            // message, and submitting is reset so the user can retry.
                            error = e.message
                            submitting = false
                        }
                    }
                },
            ) { Text(if (submitting) "提交中…" else "提交") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("提交新工单") },
        text = {
            Column {
                // Category chips: key to display label
                Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                    // Each pair maps the key sent to createTicket to its chip label. A tap just
                    // replaces category, so exactly one chip, the one whose key equals category,
                    // is drawn in brand colours.
                    listOf("support" to "技术支持", "delivery" to "交付", "after_sale" to "售后").forEach { (k, label) ->
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(SdRadius.sm))
                                .background(if (category == k) SdColor.brandSoft else SdColor.fill)
                                .clickable { category = k }
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            Text(
                                label,
                                fontSize = SdType.micro,
                                color = if (category == k) SdColor.brand else SdColor.inkSecondary,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(SdSpace.md))
                DialogField("标题", title, "一句话说明问题") { title = it }
                DialogField("详细描述", detail, "什么场景、什么现象、期望是什么", singleLine = false) { detail = it }
                // Rendered only while error is non-null. Every new submit clears it first.
                error?.let {
                    Spacer(Modifier.height(SdSpace.sm))
                    Text(it, fontSize = SdType.micro, color = SdColor.danger)
                }
            }
        },
        shape = RoundedCornerShape(SdRadius.md),
        containerColor = SdColor.surface,
    )
}

/**
 * A labelled text input. Setting singleLine to false lets the description wrap over several lines.
 * The decorationBox draws the hint beneath the inner field only while value is empty, so the hint
 * disappears at the first typed character.
 */
@Composable
private fun DialogField(
    label: String,
    value: String,
    hint: String,
    singleLine: Boolean = true,
    onValueChange: (String) -> Unit,
) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(label, fontSize = SdType.micro, color = SdColor.inkTertiary)
        Spacer(Modifier.height(2.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            singleLine = singleLine,
            textStyle = TextStyle(fontSize = SdType.caption, color = SdColor.inkPrimary),
            cursorBrush = SolidColor(SdColor.brand),
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(SdColor.fill)
                .padding(10.dp),
            decorationBox = { inner ->
                if (value.isEmpty()) Text(hint, fontSize = SdType.caption, color = SdColor.inkTertiary)
                inner()
            },
        )
    }
}
