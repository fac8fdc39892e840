/*
 * Runs a screen where the user picks a generation mode, writes a prompt, optionally attaches a
 * reference image, submits a job and follows it until it finishes. The image picker decodes the
 * chosen picture and stores it as base64 JPEG in refB64. startGenerate checks the input, submits
 * it through AiCreateRepo and hands the returned job id to poll, which queries the job every three
 * seconds. Along the way state moves through Submitting, Running, and then Done or Failed. All
 * values are Compose state remembered in this composable, so the coroutines in scope write to them
 * directly and the list below recomposes.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.AiCreateRepo
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AI 创作页：选模式、写提示词、可带参考图，提交后每 3 秒轮询一次作业进度，
 * 逐档渲染后端上报的阶段（StatusCard），完成后展示生成结果。
 */
@Composable
fun AiCreateScreen(
    startMode: String,
    onBack: () -> Unit,
    onOpenWorks: () -> Unit,
    onNotLoggedIn: () -> Unit,
) {
    val scope: CoroutineScope = rememberCoroutineScope()
    val context = LocalContext.current

    // Keyed on startMode, so opening the screen with another startMode rebuilds the mode list and
    // selection. modes.first() requires modesOf to return a non-empty list.
    var modes by remember(startMode) { mutableStateOf(AiCreateRepo.modesOf(startMode)) }
    var modeId by remember(startMode) { mutableStateOf(modes.first().id) }
    // An unknown modeId falls back to the first mode instead of leaving the screen without one.
    val mode = AiCreateRepo.modeById(modes, modeId) ?: modes.first()
    var prompt by remember { mutableStateOf("") }
    // Takes the default ratio only on first composition because it has no key; later mode switches
    // reset it through setMode.
    var ratio by remember { mutableStateOf(mode.defaultRatio) }
    var style by remember { mutableStateOf<Style?>(null) }
    // Drives the status area at the bottom of the list; only setMode, startGenerate and poll
    // change it.
    var state by remember { mutableStateOf<GenState>(GenState.Idle) }
    var balanceCents by remember { mutableStateOf<Long?>(null) }
    var refB64 by remember { mutableStateOf<String?>(null) } // base64，提交用
    var previewBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var picking by remember { mutableStateOf(false) }
    var pickedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    var message by remember { mutableStateOf("") }

    // Ignores ids not in the current list and resets every per-mode value, so no result, style or
    // error from the old mode survives the switch.
    fun setMode(id: String) {
        val m = AiCreateRepo.modeById(modes, id) ?: return
        modeId = id
        ratio = m.defaultRatio
        state = GenState.Idle
        message = ""
        style = null
        // 模式变了参考图通常不适用 → 清掉，免得带着错图提交
        refB64 = null
        previewBitmap = null
        pickedBitmap = null
    }

    // Gives up after at most 200 queries with a 3-second pause between them, about 600 s in total.
    // stuck keeps the last reported stage so the timeout message can show where the job stopped.
    fun poll(jobId: String) {
        scope.launch {
            var stuck = ""
            var settled = false
            var tries = 0
            while (!settled && tries < 200) {
                // A query that throws is swallowed: it neither settles the loop nor changes state,
                // but it still counts toward the 200 tries.
                runCatching { AiCreateRepo.job(jobId) }.getOrNull()?.let { s ->
                    stuck = s.stage
                    when (s.status) {
                        "done" -> {
                            settled = true
                            // Clearing lastJobId on every outcome, including the timeout below,
                            // stops a finished job from being picked up again later.
                            AiCreateRepo.lastJobId = null
                            AiCreateRepo.remember(s) // 记到本机
                            state = GenState.Done(s.results, s.cost)
                        }
                        "failed" -> {
                            settled = true
                            // 已结算的 id 不再留着，免得下次误查
                            AiCreateRepo.lastJobId = null
                            state = GenState.Failed(s.error ?: "生成失败，积分已退回")
                        }
                        else -> state = GenState.Running(s.done, s.total, s.stage)
                    }
                }
                // The loop skips the pause once the job has settled, so it exits at once on done
                // or failed.
                if (!settled) delay(3_000)
                tries++
            }
            if (!settled) {
                // 轮询次数用完：清掉恢复信号，提示去网页版查看
                AiCreateRepo.lastJobId = null
                state = GenState.Failed("等太久了，去网页版的「我的作品」看看（$stuck）")
            }
        }
    }

    // GetContent hands back null when the user cancels, and the existing reference image is then
    // kept unchanged.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            picking = true
            scope.launch {
                // 读图并转成 base64 供提交
                runCatching {
                    // Decoding runs on the IO dispatcher. checkNotNull turns an unreadable image
                    // into an exception, and onFailure shows its message.
                    withContext(Dispatchers.IO) {
                        val bitmap = checkNotNull(
                            context.contentResolver.openInputStream(uri).use { BitmapFactory.decodeStream(it) },
                        )
                        val out = ByteArrayOutputStream()
                        // The image is always re-encoded as JPEG at quality 90 whatever the source
                        // format. NO_WRAP keeps the base64 on one line for submission.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
                        bitmap to Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                    }
                }.onSuccess { (bitmap, b64) ->
                    previewBitmap = bitmap
                    refB64 = b64
                }.onFailure { e ->
                    message = e.message ?: ""
                }
                // Runs after both success and failure, so picking never stays true.
                picking = false
            }
        }
    }

    // The checks run in a fixed order: login, then a non-blank prompt, then a reference image for
    // modes that need one. Only the first failing check acts.
    fun startGenerate() {
        if (!Auth.isLoggedIn()) {
            onNotLoggedIn()
            return
        }
        if (prompt.isBlank()) {
            message = "先说清楚你想要什么"
            return
        }
        if (mode.needRef && refB64 == null) {
            message = "这个能力要一张参考图"
            return
        }
        // Set before the coroutine starts, so the waiting card appears at once.
        state = GenState.Submitting
        scope.launch {
            // 风格后缀接在用户意图之后；"copy" 模式不加
            val fullPrompt = buildString {
                append(prompt.trim())
                style?.let { if (modeId != "copy") { append("，"); append(it.suffix) } }
            }
            runCatching { AiCreateRepo.submit(modeId, fullPrompt, ratio, refB64) }
                .onSuccess { ack ->
                    balanceCents = ack.balanceCents
                    // With total 0 the status card has no fraction to show, so it renders without
                    // progress until the first poll answer arrives.
                    state = GenState.Running(0, 0, "排队中")
                    poll(ack.jobId)
                }
                .onFailure { e ->
                    state = GenState.Failed(
                        if (e is ApiException) e.message ?: "提交失败" else "网络不给力，稍后再试",
                    )
                }
        }
    }

    ScreenScaffold(title = "✦ ${mode.name}", onBack = onBack) {
        item {
            SegTabs(
                tabs = modes.map { it.id to it.name },
                active = modeId,
                onPick = { setMode(it) },
            )
        }

        // 入口横幅：游客可试 / 登录后存到我的作品
        item {
            Text(
                text = if (Auth.isLoggedIn()) "${mode.headline} · 生成后自动存入「我的作品」。"
                else "${mode.headline} · 游客可试滑；登录后作品存入「我的作品」。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.primary,
                modifier = Modifier
                    .padding(bottom = 10.dp)
                    .background(
                        MaterialTheme.colorScheme.primary.copy(alpha = 0.10f),
                        MaterialTheme.shapes.medium,
                    )
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            )
        }

        // When appReady is false, the tags, the prompt field and the works button are all replaced
        // by a single error block.
        if (!AiCreateRepo.appReady()) {
            // AI 后端维护中 → 提前说清楚，免得白填 prompt
            item {
                ErrorBlock(
                    text = "AI 创作功能正在维护，暂时用不了，稍后再试。\n" +
                        "（维护革命友军终会回来的）",
                )
            }
        } else {
            // 推荐提示词，点即填入主输入框
            item {
                // Picking a tag replaces the whole prompt rather than appending to it.
                TagCloud(
                    options = mode.tags,
                    selected = prompt,
                    onSelect = { prompt = it },
                    accent = true,
                )
            }

            item {
                AppTextField(
                    value = prompt,
                    onValueChange = { prompt = it },
                    placeholder = mode.placeholder,
                    minLines = if (mode.id == "text") 4 else 2,
                )
            }

            // 完成后才有作品可进
            if (state is GenState.Done) {
                item {
                    AppButton(text = "查看我的作品", variant = AppButtonVariant.Secondary, onClick = onOpenWorks)
                }
            }
        }

        // balanceCents stays null until a submit succeeds, so this line appears only after the
        // first accepted job.
        if (balanceCents != null)
            item {
                Text(
                    text = "当前积分：$balanceCents",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                )
            }

        // 状态区：Idle 不渲染
        if (state !is GenState.Idle)
            // The minimum height keeps the area from jumping as the card changes between states.
            item {
                Column(modifier = Modifier.heightIn(min = 160.dp)) {
                    // For Running, done 3 of total 4 gives a fraction of 0.75; a total of 0 gives
                    // null, which shows no fraction.
                    when (val s = state) {
                        GenState.Idle -> Unit
                        GenState.Submitting -> StatusCard(
                            frac = null,
                            head = if (AiCreateRepo.isEphemeralPath(modeId)) "正在改图…"
                            else "已提交，排队中…",
                        )
                        is GenState.Running -> StatusCard(
                            frac = if (s.total > 0) s.done.toFloat() / s.total else null,
                            head = AiCreateRepo.stageText(s.stage, s.done, s.total),
                        )
                        is GenState.Done -> s.results.forEach {
                            // Each result gets its own card showing the job's total cost, and
                            // applying one leaves the screen through onBack.
                            AiImageCard(
                                result = it,
                                totalCost = s.cost,
                                onApply = onBack,
                            )
                        }
                        is GenState.Failed -> ErrorBlock(text = s.reason)
                    }
                }
            }
    }
}
