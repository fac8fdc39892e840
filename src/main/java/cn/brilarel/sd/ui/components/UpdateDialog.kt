/*
 * Shows an app-update dialog for one UpdateInfo and moves it through prompt, download,
 * ready-to-install and error phases held in local Compose state. UpdateHost owns that state and
 * passes setter lambdas to startDownload, which runs AppUpdate.download in the composition's
 * coroutine scope and advances the phase as bytes arrive. Header, ForceBanner, Notes, Progress and
 * Actions only read the current phase and counters and hold no state of their own. Closing the
 * dialog first snoozes the offered versionCode through AppUpdate, and a forced update or a running
 * download blocks dismissal.
 */
package cn.brilarel.sd.ui.components

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.data.UpdateInfo
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdType
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun UpdateHost(info: UpdateInfo, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All five state holders are keyed on info.versionCode, so a different version resets the
    // dialog to PROMPT with zero progress. total starts at info.sizeBytes so the bar has a
    // denominator before the download reports one.
    var phase by remember(info.versionCode) { mutableStateOf(Phase.PROMPT) }
    var done by remember(info.versionCode) { mutableLongStateOf(0L) }
    var total by remember(info.versionCode) { mutableLongStateOf(info.sizeBytes) }
    var apk by remember(info.versionCode) { mutableStateOf<File?>(null) }
    var error by remember(info.versionCode) { mutableStateOf<String?>(null) }

    // Outside taps never dismiss the dialog, and back press dismisses it only for an optional
    // update with no download running. onDismissRequest checks canDismiss again, so both paths
    // follow the same rule.
    val canDismiss = !info.force && phase != Phase.DOWNLOADING
    Dialog(
        onDismissRequest = { if (canDismiss) { AppUpdate.snooze(context, info.versionCode); onClose() } },
        properties = DialogProperties(dismissOnBackPress = canDismiss, dismissOnClickOutside = false),
    ) {
        Surface(shape = RoundedCornerShape(SdRadius.md), color = SdColor.surface) {
            Column(Modifier.fillMaxWidth()) {
                // 头部
                Header(info)
                if (info.force) ForceBanner()
                Notes(info)
                // needPermission asks AppUpdate.canInstall on each recomposition, so granting the
                // permission elsewhere shows up the next time this recomposes.
                if (phase == Phase.DOWNLOADING || phase == Phase.READY) {
                    Progress(
                        done = done, total = total,
                        finished = phase == Phase.READY,
                        needPermission = phase == Phase.READY && !AppUpdate.canInstall(context),
                    )
                }
                // A null error falls back to a generic failure text.
                if (phase == Phase.ERROR) {
                    Text(
                        error ?: "下载失败", Modifier.padding(horizontal = 20.dp),
                        color = SdColor.danger, fontSize = SdType.caption,
                    )
                }
                Spacer(Modifier.height(16.dp))
                // onStart passes the phase read at this composition, and startDownload uses that
                // value to refuse a second start.
                Actions(
                    info = info, phase = phase,
                    needPermission = phase == Phase.READY && !AppUpdate.canInstall(context),
                    onLater = { AppUpdate.snooze(context, info.versionCode); onClose() },
                    onStart = { startDownload(scope, phase, { phase = it }, { error = it },
                        { done = it }, context, info, { total = it }, { apk = it }) },
                    onInstall = { runCatching { installNow(context, apk) }
                        .onFailure { error = "无法打开安装程序：${it.message ?: "未知错误"}"; phase = Phase.ERROR } },
                )
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

private fun startDownload(
    scope: CoroutineScope,
    phase: Phase, setPhase: (Phase) -> Unit,
    setError: (String?) -> Unit, setDone: (Long) -> Unit,
    context: Context, info: UpdateInfo,
    setTotal: (Long) -> Unit, setApk: (File) -> Unit,
) {
    // Returns early when the given phase is already DOWNLOADING, so the same snapshot cannot
    // launch a second download.
    if (phase == Phase.DOWNLOADING) return
    // Progress and any earlier error are reset before the launch, so a retry from ERROR starts
    // from zero with no stale message.
    setPhase(Phase.DOWNLOADING); setError(null); setDone(0L)
    scope.launch {
        try {
            // Throttles the progress callback. State is only written after at least 262,144 more
            // bytes, or when d reaches a positive total. For example, with reports at 102,400,
            // 204,800 and 307,200 bytes, only the last one updates, and the next update needs d ≥
            // 569,344.
            var lastReport = 0L
            val file = AppUpdate.download(context, info) { d, t ->
                if (d - lastReport >= 256 * 1024 || (t > 0 && d >= t)) {
                    // total is overwritten only when the download reports a positive size, so
                    // otherwise info.sizeBytes stays as the denominator.
                    lastReport = d; setDone(d); if (t > 0) setTotal(t)
                }
            }
            // The file is stored before the phase becomes READY, so the install button already has
            // an apk to act on.
            setApk(file)
            setPhase(Phase.READY)
            // 权限已具备时直接安装，否则停在 READY 等用户点「去开启权限」
            if (AppUpdate.canInstall(context)) {
                // A failure to open the installer turns into ERROR with the exception message. If
                // the permission is missing, the dialog stays in READY and the user must tap the
                // button.
                runCatching { AppUpdate.install(context, file) }
                    .onFailure { setError("无法打开安装程序：${it.message ?: "未知错误"}"); setPhase(Phase.ERROR) }
            }
        } catch (e: Exception) {
            // Any exception from the download ends here, and a null message is replaced with a
            // network hint.
            setError(e.message ?: "下载失败，请检查网络后重试"); setPhase(Phase.ERROR)
        }
    }
}

/**
 * Does nothing until a file exists. Otherwise it either installs or opens the permission screen.
 * The button label changes only after a recomposition reads canInstall again.
 */
private fun installNow(context: Context, apk: File?) {
    val file = apk ?: return
    if (AppUpdate.canInstall(context)) AppUpdate.install(context, file)
    else AppUpdate.openInstallPermission(context)
}

@Composable
private fun Header(info: UpdateInfo) {
    // Icon tile, title and a version line sit in one row, and the text column takes the remaining
    // width.
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 20.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier.size(40.dp)
                .clip(RoundedCornerShape(SdRadius.icon))
                .background(SdColor.brandSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(SdGlyph.download, null, Modifier.size(21.dp), SdColor.brand)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("发现新版本", color = SdColor.ink, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(3.dp))
            Text(
                buildString {
                    append("v").append(info.versionName)
                    // The size is appended only when sizeText is non-empty. For example,
                    // versionName "2.1" with "12 MB" gives "v2.1  ·  12 MB", and with empty
                    // sizeText it gives just "v2.1".
                    if (info.sizeText.isNotEmpty()) append("  ·  ").append(info.sizeText)
                },
                color = SdColor.inkTertiary, fontSize = SdType.caption,
            )
        }
    }
}

@Composable
private fun ForceBanner() {
    Box(
        modifier = Modifier.fillMaxWidth()
            .padding(start = 20.dp, top = 14.dp, end = 20.dp)
            .clip(RoundedCornerShape(SdRadius.xs))
            .background(SdColor.warningSoft)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Shown only for forced updates. It goes together with the hidden "later" button and the
        // blocked back press.
        Text("此版本为必须更新，完成安装后才能继续使用",
            color = SdColor.brandDeepSoft, fontSize = SdType.caption)
    }
}

@Composable
private fun Notes(info: UpdateInfo) {
    // An empty points list is replaced by one default line, so the notes section is never blank.
    val points = info.points.ifEmpty { listOf("修复已知问题，优化整体使用体验") }
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp),
    ) {
        Text("更新内容", color = SdColor.inkTertiary, fontSize = SdType.micro)
        Spacer(Modifier.height(8.dp))
        // The notes are capped at 132dp and scroll inside that height, so a long list cannot push
        // the action buttons out of the dialog.
        Column(
            modifier = Modifier.heightIn(max = 132.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            points.forEach { p ->
                Row(verticalAlignment = Alignment.Top) {
                    // A 3dp dot placed 7dp down lines up with the middle of the first 19sp text
                    // line.
                    Box(
                        modifier = Modifier.padding(top = 7.dp).size(3.dp)
                            .clip(CircleShape)
                            .background(SdColor.inkDisabled),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(p, color = SdColor.inkSecondary, fontSize = 13.sp, lineHeight = 19.sp)
                }
            }
        }
    }
}

@Composable
private fun Progress(done: Long, total: Long, finished: Boolean, needPermission: Boolean) {
    // A finished download forces a full bar, and an unknown total shows an empty one. coerceIn
    // keeps the fill within the track if done passes total. For example, 5 MB of 20 MB gives 0.25.
    val pct = if (finished) 1f else if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else 0f
    Column(Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp)) {
        Box(
            modifier = Modifier.fillMaxWidth().height(4.dp)
                .clip(RoundedCornerShape(2.dp)).background(SdColor.fillStrong),
            contentAlignment = Alignment.TopStart,
        ) {
            Box(Modifier.fillMaxWidth(pct).fillMaxHeight()
                .clip(RoundedCornerShape(2.dp)).background(SdColor.brand))
        }
        Spacer(Modifier.height(8.dp))
        // The permission case is checked before the plain finished case. Without a known total,
        // only the downloaded amount is shown.
        Text(
            when {
                finished && needPermission -> "已下载完成，需允许「安装未知应用」后继续"
                finished -> "下载完成，正在打开安装程序…"
                total > 0 -> "正在下载 ${mb(done)} / ${mb(total)}"
                else -> "正在下载 ${mb(done)}"
            },
            color = if (finished && needPermission) SdColor.brand else SdColor.inkTertiary,
            fontSize = SdType.micro,
        )
    }
}

/**
 * Converts bytes to binary megabytes with one decimal. For example, 1,572,864 bytes gives "1.5
 * MB".
 */
private fun mb(bytes: Long): String = "%.1f MB".format(bytes / 1024.0 / 1024.0)

@Composable
private fun Actions(
    info: UpdateInfo, phase: Phase, needPermission: Boolean,
    onLater: () -> Unit, onStart: () -> Unit, onInstall: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, top = 4.dp, end = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The secondary button appears only for optional updates. Whatever its label, it calls
        // onLater, which snoozes and closes.
        if (!info.force) {
            SdOutlineButton(
                text = if (phase == Phase.DOWNLOADING) "取消下载" else "稍后再说",
                onClick = onLater,
                modifier = Modifier.weight(1f),
                height = 40.dp,
            )
        }
        // Maps each phase to a label and an action. The button is disabled while downloading, so
        // the empty DOWNLOADING branch only keeps the when exhaustive.
        SdPrimaryButton(
            text = when (phase) {
                Phase.PROMPT -> "立即更新"
                Phase.DOWNLOADING -> "下载中…"
                Phase.READY -> if (needPermission) "去开启权限" else "立即安装"
                Phase.ERROR -> "重新下载"
            },
            onClick = {
                when (phase) {
                    Phase.PROMPT, Phase.ERROR -> onStart()
                    Phase.READY -> onInstall()
                    Phase.DOWNLOADING -> {}
                }
            },
            enabled = phase != Phase.DOWNLOADING,
            modifier = Modifier.weight(1f),
            height = 40.dp,
        )
    }
}
