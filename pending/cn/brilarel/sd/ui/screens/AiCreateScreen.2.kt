/*
 * Builds the create screen as one composable that keeps all prompt, mode, reference-image and
 * result state in remembered variables. It passes that state down to the LazyColumn section
 * builders and takes changes back through their callbacks. Generation progress lives in a single
 * GenState value, which the resume effect and retries drive by polling AiCreateRepo with a job id.
 * When gen turns Done, an effect loads each result url into a url-keyed bitmap map that the result
 * section reads. A preview dialog and a timed toast sit over the list in the outer Box.
 */
package cn.brilarel.sd.ui.screens

import android.graphics.Bitmap
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import cn.brilarel.sd.data.AiCreateRepo
import cn.brilarel.sd.data.AiImage
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.data.RecentItem
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ----------------------------- 屏 -----------------------------

@Composable
fun AiCreateScreen(onLogin: () -> Unit, onOpenWeb: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var modes by remember { mutableStateOf<List<CreateMode>>(emptyList()) }
    // Default mode id. If the loaded list lacks it, the effect below replaces it with the first
    // loaded mode.
    var modeId by remember { mutableStateOf("t2i") }
    var prompt by remember { mutableStateOf("") }
    var ratio by remember { mutableStateOf("1:1") }
    var stylePresetId by remember { mutableStateOf<String?>(null) }

    // 结果区状态机
    var gen by remember { mutableStateOf<GenState>(GenState.Idle) }

    var effectId by remember { mutableStateOf<String?>(null) }
    // Set only after an upload succeeds, so generation gets null while an upload is running or
    // after it failed, even though pickedBitmap may already show a thumbnail.
    var pickedFileId by remember { mutableStateOf<String?>(null) }     // 参考图 fileId
    var pickedBitmap by remember { mutableStateOf<Bitmap?>(null) }
    // True while a reference upload runs; it is passed to the composer along with the picked
    // image.
    var busy by remember { mutableStateOf(false) }
    // 点图放大:存结果 bitmap,非 null 即开 Dialog
    var preview by remember { mutableStateOf<Bitmap?>(null) }
    // 一次性轻提示
    var toast by remember { mutableStateOf<String?>(null) }
    // 已加载的结果图,按 url 缓存
    val resultBitmaps = remember { mutableStateMapOf<String, Bitmap>() }

    // 按 jobId 轮询任务,进度与结果写回 gen
    fun poll(jobId: String) {
        // Each call launches a new coroutine on the screen scope. The callback overwrites gen with
        // every state the repo reports.
        scope.launch { AiCreateRepo.poll(jobId) { gen = it } }
    }

    // 模式列表拉不到时用 fallbackModes;已登录才拉
    LaunchedEffect(Unit) {
        // Logged-out users keep an empty modes list, so the screen uses the built-in t2i mode
        // further down.
        if (!Auth.isLoggedIn()) return@LaunchedEffect
        // Any exception from the remote fetch switches to fallbackModes.
        val loaded = runCatching { AiCreateRepo.modes() }.getOrElse { AiCreateRepo.fallbackModes() }
        modes = loaded
        // Example: if the loaded ids are i2i and v2v, "t2i" is missing and modeId becomes i2i. An
        // empty list leaves modeId unchanged.
        if (modes.isNotEmpty() && modes.none { it.id == modeId }) modeId = modes.first().id
    }

    // 进系统时若有上次的任务,接着轮询
    LaunchedEffect(Unit) {
        // Runs once, on first composition. A remembered job id resumes only when the user is
        // logged in, and it shows 0 of 0 until the first poll update arrives.
        AiCreateRepo.lastJobId?.let { jid ->
            if (Auth.isLoggedIn()) {
                gen = GenState.Running(completed = 0, total = 0, label = "接着上次的任务…")
                poll(jid)
            }
        }
    }

    // Recomputed on every recomposition. The hard-coded t2i mode covers both an empty list and an
    // id that is not in the list.
    val mode = modes.firstOrNull { it.id == modeId }
        ?: CreateMode("t2i", "文生图", 10, 20, false, "描述你想要的画面")
    // Ideas are looked up by mode id. An unknown id gives an empty list rather than null.
    val ideas = IDEAS[modeId].orEmpty()
    // A copy taken during composition, so the list handed to the result section does not follow
    // later edits to the repo list until the screen recomposes.
    val recent: List<RecentItem> = AiCreateRepo.recent.toList()

    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Clears the old file id first, so an earlier upload can't be sent with the newly picked
        // image while the new upload runs.
        pickedFileId = null
        // The thumbnail is decoded locally, apart from the upload. If decoding fails it stays
        // null, but the upload still goes ahead.
        pickedBitmap = runCatching { decodeBitmap(ctx, uri) }.getOrNull()
        scope.launch {
            busy = true
            // Both outcomes report through toast; only success sets the file id.
            runCatching { AiCreateRepo.upload(ctx, uri) }
                .onSuccess { pickedFileId = it.fileId; toast = "参考图已上传" }
                .onFailure { toast = "上传失败:${it.message ?: "请重试"}" }
            busy = false   // 上传结束无论成败都解除锁
        }
    }

    // 结果到了 → 按 url 拉图画到结果区(去重缓存)
    LaunchedEffect(gen) {
        // Keyed on gen, so it reruns on every state change. States other than Done return at once.
        val g = gen as? GenState.Done ?: return@LaunchedEffect
        g.results.forEach { r ->
            val u = r.url ?: return@forEach
            // Results without a url are skipped, and a url already in the map is not fetched
            // again. A null load adds no entry, so a later Done state tries that url again.
            if (!resultBitmaps.containsKey(u)) AiImage.load(u)?.let { resultBitmaps[u] = it }
        }
    }

    // The outer Box layers the preview dialog and the toast over the scrolling column.
    Box(Modifier.fillMaxSize().background(SdColor.bg)) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        SdTopBar(title = "创作", action = "网页版", onOpenWeb = { onOpenWeb("https://sd-web.example/", "创作") })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page, bottom = SdSpace.huge),
            verticalArrangement = Arrangement.spacedBy(SdSpace.md),
        ) {
            aiDesignModule(mode)
            modesModule(modes, modeId, onPick = { modeId = it })
            ideasGrid(ideas, onPick = { prompt = it })
            composer(
                mode = mode,
                prompt = prompt,
                onPromptChange = { prompt = it },
                ratio = ratio,
                onRatioChange = { ratio = it },
                onPickImage = { picker.launch("image/*") },   // 单图上传(系统选择器)
                pickedBitmap = pickedBitmap,
                busy = busy,
                onClearImage = { pickedFileId = null; pickedBitmap = null },
                onHelp = { onOpenWeb("https://sd-web.example/wiki", "创作帮助") },
            )
            stylePanel(stylePresetId, onPick = { stylePresetId = it })
            effectsStrip(effectId, onPick = { effectId = it })
            // onGenerate resets gen and clears the bitmaps, then hands all current inputs to
            // pollGenerate. It passes setters and a getGen reader rather than the variables
            // themselves.
            genResultModule(
                gen = gen,
                bitmaps = resultBitmaps,
                recent = recent,
                onGenerate = {
                    gen = GenState.Idle
                    resultBitmaps.clear()
                    pollGenerate(
                        scope, ctx, modeId, prompt, ratio, pickedFileId, stylePresetId, effectId,
                        onStartGen = { gen = it },
                        setMsg = { toast = it },
                        clearBitmaps = { resultBitmaps.clear() },
                        getGen = { gen },
                        onLogin = onLogin,
                    )
                },
                onRetry = {
                    // 重试 = 用同一 jobId 接着轮询
                    AiCreateRepo.lastJobId?.let { jid ->
                        gen = GenState.Running(total = 0, completed = 0, label = "重试中…")
                        // Retry does nothing when there is no last job id. Otherwise it resumes
                        // polling that same job instead of starting a new one.
                        poll(jid)
                    }
                },
                onSave = { r ->
                    val bmp = resultBitmaps[r.url]
                    val ok = bmp != null && saveToGallery(ctx, bmp)
                    toast = if (ok) "已保存到相册" else "保存失败，换台设备再试"
                },
                onOpenImage = { r -> resultBitmaps[r.url]?.let { preview = it } },
                onNotMine = {
                    toast = null
                    AiCreateRepo.recent.clear()
                    // 作废旧结果 → 回到空闲
                    gen = GenState.Idle
                    resultBitmaps.clear()
                },
            )
        }
    }

        // 大图预览(点缩略图展开):容器满宽,图 Fit 完整显示
        preview?.let { bmp ->
            Dialog(onDismissRequest = { preview = null }) {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(SdRadius.md)).background(SdColor.surface).padding(SdSpace.md)
                ) {
                    // Height is capped at 460dp, and Fit keeps the whole image visible inside the
                    // full-width container.
                    Image(bitmap = bmp.asImageBitmap(), contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 460.dp), contentScale = ContentScale.Fit)
                    Spacer(Modifier.height(SdSpace.md))
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
                        Text("保存到相册", style = SdText.button, color = SdColor.inkOnBrand, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(SdRadius.btn)).background(SdColor.brand).clickable {
                                // Saving closes the dialog whether it succeeded or not; the toast
                                // reports the outcome.
                                val ok = saveToGallery(ctx, bmp); toast = if (ok) "已保存到相册" else "保存失败，换台设备再试"; preview = null
                            }.padding(vertical = 12.dp))
                        Text("关闭", style = SdText.button, color = SdColor.inkSecondary, textAlign = TextAlign.Center,
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(SdRadius.btn)).background(SdColor.fill).clickable { preview = null }.padding(vertical = 12.dp))
                    }
                }
            }
        }

        // 一次性轻提示
        toast?.let { t ->
            LaunchedEffect(t) { delay(2200); toast = null }
            // The effect keyed on the text restarts its 2.2 s timer when a different message
            // replaces the current one. Setting the same text again keeps the old timer. The
            // bubble sits 96dp above the bottom edge.
            Box(Modifier.fillMaxSize().padding(bottom = 96.dp), contentAlignment = Alignment.BottomCenter) {
                Text(t, style = SdText.caption, color = Color.White,
                    modifier = Modifier.clip(RoundedCornerShape(SdRadius.btn)).background(Color(0xCC000000)).padding(horizontal = 16.dp, vertical = 10.dp))
            }
        }
    }
}
