/*
 * Holds the pieces of a new-ticket dialog. Small reader and setter helpers wrap MutableState
 * values, so field text, the submitting flag and the error text are read and written in one place.
 * NewTicketSheetContent checks the title at click time, clears any error, marks submitting and
 * launches submitNewTicket in the caller's scope. DialogField draws a labelled text box with a
 * placeholder, and formatDateTime renders timestamps. All state is owned by the caller and passed
 * in, so these functions keep none of their own.
 */
package cn.brilarel.sd.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each reader returns the current value, so code running inside a lambda sees the state at the
 * moment it runs, not at composition.
 */
private fun titleText(state: MutableState<String>): String = state.value
private fun descriptionText(state: MutableState<String>): String = state.value
private fun contactText(state: MutableState<String>): String = state.value
private fun isSubmitting(state: MutableState<Boolean>): Boolean = state.value

/**
 * Unlike the other setters this one is public; it flips the flag that disables the submit button.
 */
fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun errorText(state: MutableState<String?>): String? = state.value

@Composable
private fun NewTicketSheetContent(
    onCreated: () -> Unit,
    scope: CoroutineScope,
    title: MutableState<String>,
    description: MutableState<String>,
    contact: MutableState<String>,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Keyed only on onCreated and scope. The state holders are read through .value at click time,
    // so the remembered lambda still sees current text. A blank title (empty or whitespace only)
    // sets an error and launches nothing. Otherwise the error is cleared and submitting is set
    // true before the coroutine starts, so the button is disabled on the next recomposition.
    val onSubmit: () -> Unit = remember(onCreated, scope) {
        {
            if (titleText(title).isBlank()) {
                setError(error, "请填写标题")
            } else {
                setError(error, null)
                setSubmitting(submitting, true)
                scope.launch {
                    submitNewTicket(onCreated, title, description, contact, error, submitting)
                }
            }
        }
    }

    // Both enabled and the label read submitting during composition, so the button recomposes
    // whenever the flag changes.
    TextButton(
        onClick = onSubmit,
        enabled = !isSubmitting(submitting),
    ) {
        Text(
            text = if (isSubmitting(submitting)) "提交中…" else "提交",
            color = SdColor.brand,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
private fun DialogField(
    label: String,
    value: String,
    placeholder: String,
    singleLine: Boolean = true,
    onChange: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = SdSpace.md)) {
        Text(text = label, color = SdColor.inkTertiary, fontSize = SdType.micro)
        Spacer(Modifier.height(5.dp))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (singleLine) 40.dp else 78.dp)
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(SdColor.fill)
                .padding(horizontal = SdSpace.md, vertical = if (singleLine) 0.dp else 10.dp),
            contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart,
        ) {
            // The placeholder is drawn first in the same Box, so the text field sits on top of it.
            // It disappears once value has any character, even a space.
            if (value.isEmpty()) {
                Text(placeholder, color = SdColor.inkDisabled, fontSize = SdType.caption)
            }
            // Single-line fields are 40dp tall and centred. Multi-line fields are 78dp tall,
            // top-aligned, with 10dp vertical padding and at most four lines.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = LocalTextStyle.current.merge(TextStyle(color = SdColor.ink, fontSize = SdType.rowSub)),
                singleLine = singleLine,
                maxLines = if (singleLine) 1 else 4,
            )
        }
    }
}

private fun contactChanged(value: String, contact: MutableState<String>) {
    setContact(contact, value)
}

/**
 * Zero or negative timestamps give an empty string. Otherwise epoch milliseconds are shown as
 * month-day hour:minute in the default time zone. For example, a value on 7 March at 14:05 gives
 * 03-07 14:05. A new formatter is built per call, so no SimpleDateFormat is shared between
 * threads.
 */
private fun formatDateTime(ts: Long): String {
    if (ts <= 0) return ""
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    return fmt.format(Date(ts))
}

private fun setTitle(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setDescription(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setContact(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Null clears the message. NewTicketSheetContent sets it when it rejects a blank title and clears
 * it before each submission.
 */
fun setError(state: MutableState<String?>, value: String?) {
    state.value = value
}
