/*
 * Holds fixed option lists: aspect ratios with numeric width and height parts, named styles each
 * paired with a longer descriptive phrase, sample prompts grouped by mode id ("t2i", "i2i",
 * "copy"), and a mapping from those mode ids to glyph icons. Below them stand the create tab's
 * screen, its generate-and-poll steps, its item list and the cards that list is made of.
 */
package cn.brilarel.sd.ui.screens

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import cn.brilarel.sd.data.AiCreateRepo
import cn.brilarel.sd.data.AiImage
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.data.CreateResult
import cn.brilarel.sd.data.RecentItem
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.components.SdTopBar
import cn.brilarel.sd.ui.components.SectionHeader
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdGlyph
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSize
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// --- Static option data ------------------------------------------------------

/**
 * List order is the left-to-right order of the tiles, and selection compares value alone, so two
 * entries sharing a value would both light up.
 */
private val RATIOS = listOf(
    Ratio("1:1", "方形", 1f, 1f),
    Ratio("3:4", "竖版", 3f, 4f),
    Ratio("16:9", "横版", 16f, 9f),
)

/**
 * Each entry pairs a short style label with a fuller description phrase.
 */
private val STYLES = listOf(
    Style("写实", "写实摄影风格，自然光，高细节"),
    Style("插画", "扁平插画风格，简洁色块，柔和配色"),
    Style("极简", "极简设计，大面积留白，单色背景"),
    Style("胶片", "胶片质感，柔和颗粒，暖色调"),
)

// Sample prompts keyed by mode id.
private val IDEAS = mapOf(
    "t2i" to listOf(
        "浅灰背景上一只白色陶瓷杯，柔和侧光",
        "极简咖啡店招牌，木质质感，暖光",
        "科技感数据可视化海报，深蓝色背景",
        "国风水墨山水，留白，淡青色调",
    ),
    "i2i" to listOf(
        "把主色调改成蓝灰，保持构图不变",
        "换成手绘水彩质感",
        "加一层复古胶片颗粒",
    ),
    "copy" to listOf(
        "给一款白色陶瓷马克杯写三条电商标题",
        "写一段咖啡店开业的朋友圈文案",
        "给智能门锁写五条卖点短句",
    ),
)

/**
 * "t2i", and any unrecognized id, falls through to the image glyph.
 */
private fun modeIcon(id: String): ImageVector = when (id) {
    "i2i" -> SdGlyph.pen
    "copy" -> SdGlyph.fileText
    else -> SdGlyph.image
}

/*
 * Builds the create screen as one composable that keeps all prompt, mode, reference-image and
 * result state in remembered holders. It passes those holders down to the LazyColumn item list
 * (aiCreateItems), which reads them and writes changes back. Generation progress lives in a single
 * GenState value, which the resume effect and startGenerate drive by polling AiCreateRepo with a job
 * id. When gen turns Done, an effect loads each result url into a url-keyed bitmap map that the
 * result section reads. A preview dialog and a timed toast sit over the list in the outer Box.
 */
// ----------------------------- 屏 -----------------------------

@Composable
fun AiCreateScreen(onLogin: () -> Unit, onOpenWeb: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val modesState = remember { mutableStateOf<List<CreateMode>>(emptyList()) }
    var modes by modesState
    // Default mode id. If the loaded list lacks it, the effect below replaces it with the first
    // loaded mode.
    val modeIdState = remember { mutableStateOf("t2i") }
    val modeId by modeIdState
    val promptState = remember { mutableStateOf("") }
    val ratioState = remember { mutableStateOf("1:1") }
    val styleState = remember { mutableStateOf<Style?>(null) }

    // 结果区状态机
    val genState = remember { mutableStateOf<GenState>(GenState.Idle) }
    var gen by genState

    // Set only after the picked image has been read and compressed, so generation gets null while
    // it is being read, even though the old preview may still show.
    val refB64State = remember { mutableStateOf<String?>(null) }     // 参考图 base64
    val pickedBitmapState = remember { mutableStateOf<Bitmap?>(null) }
    // True while a picked reference is read; RefCard shows it and ignores taps meanwhile.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // 点图放大:存结果 bitmap,非 null 即开 Dialog
    val previewState = remember { mutableStateOf<Bitmap?>(null) }
    var preview by previewState
    // 一次性轻提示
    val toastState = remember { mutableStateOf<String?>(null) }
    var toast by toastState
    // Wallet balance from the last accepted job; null until then.
    var balance by remember { mutableStateOf<Long?>(null) }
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
        // Logged-out users get the built-in list, so they can fill in the form and the generate
        // button sends them to login.
        if (!Auth.isLoggedIn()) { modes = AiCreateRepo.fallbackModes(); return@LaunchedEffect }
        // Any exception from the remote fetch switches to fallbackModes.
        modes = runCatching { AiCreateRepo.modes() }.getOrElse { AiCreateRepo.fallbackModes() }
        // Example: if the loaded ids are i2i and v2v, "t2i" is missing and modeId becomes i2i. An
        // empty list leaves modeId unchanged.
        if (modes.isNotEmpty() && modes.none { it.id == modeId }) modeIdState.value = modes.first().id
    }

    // 进系统时若有上次的任务,接着轮询
    LaunchedEffect(Unit) {
        // Runs once, on first composition. A remembered job id resumes only when the user is
        // logged in, and it shows 0 of 0 until the first poll update arrives.
        AiCreateRepo.lastJobId?.let { jid ->
            if (Auth.isLoggedIn()) {
                gen = GenState.Running(done = 0, total = 0, stage = "接着上次的任务…")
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
        // The image is read and compressed off the main thread; loadPickedImage clears busy on
        // both outcomes and reports an unreadable image through the toast.
        busy = true
        scope.launch { loadPickedImage(ctx, uri, toastState, busyState, refB64State, pickedBitmapState) }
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
    // Recent works read the same cache, so their images are loaded too when the screen opens.
    LaunchedEffect(recent) {
        recent.forEach { r -> if (!resultBitmaps.containsKey(r.url)) AiImage.load(r.url)?.let { resultBitmaps[r.url] = it } }
    }

    // generate resets gen, then hands all current inputs to startGenerate, with setters for what
    // it reports back.
    fun generate() {
        gen = GenState.Idle
        startGenerate(
            scope, mode, promptState.value, ratioState.value, refB64State.value, styleState.value,
            onState = { gen = it },
            setMsg = { toast = it },
            setBalance = { balance = it },
            onLogin = onLogin,
        )
    }

    // The outer Box layers the preview dialog and the toast over the scrolling column.
    Box(Modifier.fillMaxSize().background(SdColor.bg)) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        SdTopBar(title = "创作", action = "网页版", onAction = { onOpenWeb("https://sd-web.example/", "创作") })
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = SdSpace.page, top = SdSpace.md, end = SdSpace.page, bottom = SdSpace.huge),
            verticalArrangement = Arrangement.spacedBy(SdSpace.md),
        ) {
            aiCreateItems(
                inspirationTags = ideas,
                mode = mode,
                recents = recent,
                modeOptionsState = modesState,
                selectedModeIdState = modeIdState,
                styleState = styleState,
                ratioState = ratioState,
                genStateState = genState,
                toastState = toastState,
                promptState = promptState,
                pickImage = picker,   // 单图上传(系统选择器)
                refBusyState = busyState,
                refPreviewState = pickedBitmapState,
                balance = balance,
                onSubmit = { generate() },
                // 重试 = 用同样的输入重新提交:失败或超时的任务已清掉 lastJobId,无从接着轮询
                onRetry = { generate() },
                onHelp = { onOpenWeb("https://sd-web.example/wiki", "创作帮助") },
                context = ctx,
                bitmapCache = resultBitmaps,
                previewState = previewState,
                onOpenLink = onOpenWeb,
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

/*
 * Submits a job and follows it until it finishes.
 * The checks run in a fixed order: login, then a non-blank prompt, then a reference image for
 * modes that need one. Only the first failing check acts. Along the way state moves through
 * Submitting, Running, and then Done or Failed, each handed to onState.
 */
private fun startGenerate(
    scope: CoroutineScope,
    mode: CreateMode,
    prompt: String,
    ratio: String,
    refB64: String?,
    style: Style?,
    onState: (GenState) -> Unit,
    setMsg: (String?) -> Unit,
    setBalance: (Long) -> Unit,
    onLogin: () -> Unit,
) {
    if (!Auth.isLoggedIn()) {
        onLogin()
        return
    }
    if (prompt.isBlank()) {
        setMsg("先说清楚你想要什么")
        return
    }
    if (mode.needRef && refB64 == null) {
        setMsg("这个能力要一张参考图")
        return
    }
    // Set before the coroutine starts, so the waiting card appears at once.
    onState(GenState.Submitting)
    scope.launch {
        // 风格后缀接在用户意图之后；"copy" 模式不加
        val fullPrompt = buildString {
            append(prompt.trim())
            style?.let { if (mode.id != "copy") { append("，"); append(it.suffix) } }
        }
        runCatching { AiCreateRepo.submit(mode.id, fullPrompt, ratio, refB64) }
            .onSuccess { ack ->
                setBalance(ack.balanceCents)
                // With total 0 the progress block has no fraction to show, so it renders a fixed
                // partial bar until the first poll answer arrives.
                onState(GenState.Running(0, 0, "排队中"))
                scope.launch { AiCreateRepo.poll(ack.jobId, onState) }
            }
            .onFailure { e ->
                onState(GenState.Failed(
                    if (e is ApiException) e.message ?: "提交失败" else "网络不给力，稍后再试",
                ))
            }
    }
}

// Gives up after at most 200 queries with a 3-second pause between them, about 600 s in total.
// stuck keeps the last reported stage so the timeout message can show where the job stopped.
private suspend fun AiCreateRepo.poll(jobId: String, onState: (GenState) -> Unit) {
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
                    onState(GenState.Done(s.results, s.cost))
                }
                "failed" -> {
                    settled = true
                    // 已结算的 id 不再留着，免得下次误查
                    AiCreateRepo.lastJobId = null
                    onState(GenState.Failed(s.error ?: "生成失败，积分已退回"))
                }
                else -> onState(GenState.Running(s.done, s.total, s.stage))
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
        onState(GenState.Failed("等太久了，去网页版的「我的作品」看看（$stuck）"))
    }
}

/*
 * Builds the item list of the AI creation screen as a LazyListScope extension: a mode bar,
 * inspiration tags, the prompt card, the ratio and style card, an optional reference-image picker,
 * the generate button, a block that follows the current generation state, recent results and a link card. All
 * state lives in MutableState holders and a bitmap map owned by the caller. The function reads
 * them to decide which items to emit and writes them from click handlers. When it runs inside a
 * lazy list's content block, the .value reads are snapshot reads, so a change to any of them
 * rebuilds the items in the order below.
 */
/**
 * Takes mode separately from selectedModeIdState. mode decides the hint text and the reference
 * row, while the raw id decides whether ParamsCard is shown, so the caller must keep the two
 * consistent. Bitmaps are only looked up in bitmapCache by result URL. A missing entry leaves a
 * blank, non-clickable tile rather than loading anything here.
 */
private fun LazyListScope.aiCreateItems(
    inspirationTags: List<String>,
    mode: CreateMode,
    recents: List<RecentItem>,
    modeOptionsState: MutableState<List<CreateMode>>,
    selectedModeIdState: MutableState<String>,
    styleState: MutableState<Style?>,
    ratioState: MutableState<String>,
    genStateState: MutableState<GenState>,
    toastState: MutableState<String?>,
    promptState: MutableState<String>,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    refBusyState: MutableState<Boolean>,
    refPreviewState: MutableState<Bitmap?>,
    balance: Long?,
    onSubmit: () -> Unit,
    onRetry: () -> Unit,
    onHelp: () -> Unit,
    context: Context,
    bitmapCache: SnapshotStateMap<String, Bitmap>,
    previewState: MutableState<Bitmap?>,
    onOpenLink: (String, String) -> Unit,
) {
    item {
        // Choosing a mode also clears the selected style, so a style never carries over into
        // another mode.
        ModeBar(
            modes = modeOptionsState.value,
            modeId = selectedModeIdState.value,
            onPick = {
                selectedModeIdState.value = it
                styleState.value = null
                if (genStateState.value is GenState.Done || genStateState.value is GenState.Failed) {
                    // A finished or failed run drops back to Idle so its output or error
                    // disappears with the old mode. A Running state is left untouched, so the
                    // progress block stays visible.
                    genStateState.value = GenState.Idle
                }
            },
        )
    }

    item {
        // The hint switches on mode.needRef: reference-image modes ask for an upload first, and
        // other modes ask for a description. The help link beside it opens the web help.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (mode.needRef) "上传参考图后生成" else "输入描述后生成",
                style = SdText.caption,
                modifier = Modifier.weight(1f),
            )
            Text("帮助", style = SdText.caption, color = SdColor.brand, modifier = Modifier.clickable(onClick = onHelp))
        }
    }

    // The whole tag row is skipped for an empty list, so no empty scroll strip takes space.
    if (inspirationTags.isNotEmpty()) {
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Labels longer than 12 characters are cut to 12 plus an ellipsis. For example, a
                // 15-character tag shows its first 12, while a tag of exactly 12 stays whole.
                // Selection stores and compares the full tag, so truncation never changes which
                // chip is marked. Tapping the selected chip again keeps it selected.
                inspirationTags.forEach { tag ->
                    SdChip(
                        text = if (tag.length > 12) tag.take(12) + "…" else tag,
                        selected = promptState.value == tag,
                        onClick = {
                            promptState.value = tag
                        },
                    )
                }
            }
        }
    }

    // The prompt card shows in every mode; its header reads 需求描述 for copy.
    item { PromptItem(mode, promptState, selectedModeIdState, toastState) }

    // ==== 选中模式后的内容（除 copy 外）====
    if (selectedModeIdState.value != "copy") {
        // Ratio and style edits are written straight back into the caller's states, so the caller
        // sees every change immediately.
        item {
            ParamsCard(
                ratio = ratioState.value,
                onRatio = { ratioState.value = it },
                style = styleState.value,
                onStyle = { styleState.value = it },
            )
        }
    }

    if (mode.needRef) {
        // The card launches the content picker filtered to the image MIME type wildcard.
        item { RefItem(pickImage, refBusyState, refPreviewState) }
    }

    item {
        // While Submitting or Running the button ignores taps, so onSubmit cannot start a second
        // run. In every other state, including Failed and Done, it is tappable again.
        GenerateItem(mode, genStateState.value, modeOptionsState.value, balance, onSubmit)
    }
    // Copied into a local val so the when branches can smart-cast to Running, Failed and Done and
    // read their fields. The MutableState property itself cannot be smart-cast.
    val genState = genStateState.value
    when (genState) {
        is GenState.Running -> {
            item {
                // Progress numbers come straight from the Running state. Any ratio of done over
                // total is left to ProgressBlock.
                ProgressBlock(
                    done = genState.done,
                    total = genState.total,
                    stage = genState.stage,
                )
            }
        }

        is GenState.Failed -> {
            item {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(SdRadius.sm))
                        .background(SdColor.dangerSoft)
                        .padding(SdSpace.md),
                ) {
                    // The message is shown as is and stays until genStateState leaves Failed, for
                    // example when another mode is selected.
                    Text(
                        genState.message,
                        style = SdText.caption,
                        color = SdColor.danger,
                    )
                    Text("重试", style = SdText.caption, color = SdColor.brand, modifier = Modifier.padding(top = SdSpace.sm).clickable(onClick = onRetry))
                }
            }
        }

        is GenState.Done -> {
            // The copy card appears when any result has type text, even if all their text fields
            // are null; mapNotNull then passes an empty list. Copying puts the chosen string on
            // the system clipboard as plain text and sets the toast message.
            val texts = genState.results.filter { it.type == "text" }
            if (texts.isNotEmpty()) {
                item {
                    TextCopyCard(
                        texts = texts.mapNotNull { it.text },
                        onCopy = { txt ->
                            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            cm.setPrimaryClip(android.content.ClipData.newPlainText("文案", txt))
                            toastState.value = "已复制"
                        },
                    )
                }
            }
            // Image results are those with a URL, whatever their type. A text result that also
            // carries a URL would therefore appear in both blocks.
            val imgs = genState.results.filter { it.url != null }
            if (imgs.isNotEmpty()) {
                item {
                    ResultHeader(imgs.size, genState.cost)
                }
                // Two results per row, each row keyed by its index
                imgs.chunked(2).forEachIndexed { index, row ->
                    item(key = "row-$index") {
                        // Each tile opens the preview; its save button writes to the gallery and
                        // reports through the toast.
                        ResultsItem(row, context, bitmapCache, { previewState.value = it }, { toastState.value = it })
                    }
                }
            }
        }

        else -> {}
    }

    // Recent results are hidden while a Done result is shown, so the two image blocks never stack.
    // They reappear in Idle, Running and Failed.
    if (recents.isNotEmpty() && genStateState.value !is GenState.Done) {
        item { SectionHeader(title = "近期生成") }
        item {
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Only the first 8 entries are considered, and entries without a URL are dropped
                // after that, so fewer than 8 thumbnails can appear.
                recents.take(8).forEach { e ->
                    val url = e.url ?: return@forEach
                    // Same cache rule as the results grid: an uncached URL shows a blank 72 dp
                    // tile that ignores taps until its bitmap arrives.
                    val b = bitmapCache[url]
                    Box(
                        modifier = Modifier
                            .size(72.dp)
                            .clip(RoundedCornerShape(SdRadius.sm))
                            .background(SdColor.fill)
                            .clickable(enabled = b != null) {
                                val img = b ?: return@clickable
                                previewState.value = img
                            },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        if (b != null) {
                            Image(
                                bitmap = b.asImageBitmap(),
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                    }
                }
            }
        }
    }

    // 更多AI能力入口
    item {
        // The card always comes last. The link address and title are handed to onOpenLink, which
        // decides how to open them.
        MoreAbilityCard(onOpenWeb = {
            onOpenLink("https://ai-create.example/", "创作")
        })
    }
}

/*
 * Four private composables adapt the AI create screen's state to its prompt card, reference card,
 * generate button and result tiles. The caller owns every state holder and passes it in. Prompt
 * edits and random samples are written straight into the shared MutableState, and problems are
 * reported through the toast state or the onToast callback. Generation progress comes in as a
 * GenState and controls only the button's label and its enabled flag. Result tiles read bitmaps
 * from loadedImages by URL and either preview them or save them to the gallery.
 */
@Composable
private fun PromptItem(
    mode: CreateMode,
    prompt: MutableState<String>,
    selectedMode: MutableState<String>,
    toast: MutableState<String?>
) {
    PromptCard(
        mode,
        prompt.value,
        // Prompts longer than 2000 characters are ignored.
        { if (it.length <= 2000) prompt.value = it },
        {
            // Fill the prompt with a random sample for the selected mode, if it has any.
            val ideas = IDEAS[selectedMode.value] ?: emptyList()
            // A mode with no entry in IDEAS falls back to an empty list, so a missing key and an
            // empty entry both end in the toast branch.
            if (ideas.isNotEmpty()) {
                prompt.value = ideas.random(Random)
            } else {
                toast.value = "这个模式暂时没有示例，直接写就行"
            }
        }
    )
}

@Composable
private fun RefItem(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
    referenceBitmap: MutableState<Bitmap?>
) {
    // The launcher asks for any image MIME type, and the chosen Uri is handled by whatever
    // callback the caller registered with it.
    RefCard(busy.value, referenceBitmap.value, { launcher.launch("image/*") })
}

@Composable
private fun GenerateItem(
    mode: CreateMode,
    genState: GenState,
    modes: List<CreateMode>,
    balance: Long?,
    onGenerate: () -> Unit
) {
    // The button counts as working during both Submitting and Running. Any other state re-enables
    // it, as long as modes is non-empty. When idle, the label shows mode.credits and the price
    // converted from mode.cents by yuan.
    val working = genState is GenState.Submitting || genState is GenState.Running
    SdPrimaryButton(
        text = if (working) "生成中…" else
            "生成 · ${mode.credits} 积分（¥${yuan(mode.cents)}）",
        modifier = Modifier.fillMaxWidth(),
        enabled = !working && modes.isNotEmpty(),
        onClick = {
            onGenerate()
        }
    )
    Spacer(Modifier.height(6.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(
            "1 积分 = ¥0.02，从平台钱包扣",
            modifier = Modifier.weight(1f),
            color = SdColor.inkTertiary,
            style = SdText.micro
        )
        // The balance is shown only when it is non-null. The weighted note takes the remaining
        // width, which pushes the balance to the row's right edge.
        balance?.let {
            Text(
                "余额 ¥${yuan(it)}",
                color = SdColor.inkTertiary,
                style = SdText.micro
            )
        }
    }
}

@Composable
private fun ResultsItem(
    results: List<CreateResult>,
    context: Context,
    loadedImages: SnapshotStateMap<String, Bitmap>,
    onPreview: (Bitmap) -> Unit,
    onToast: (String?) -> Unit
) {
    Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm),
        verticalAlignment = Alignment.Top) {
        // Each tile gets weight 1, so the tiles share the row equally. A result with a null url,
        // or one whose image is not yet in loadedImages, gets a null bitmap, so its tile and save
        // button do nothing. Saving reports a success or failure message through onToast.
        results.forEach { r ->
            val img = r.url?.let { loadedImages[it] }
            ResultTile(
                bitmap = img,
                modifier = Modifier.weight(1f),
                onOpen = { img?.let { onPreview(it) } },
                onSave = { img?.let { onToast(if (saveToGallery(context, it)) "已保存到相册" else "保存失败，换台设备再试") } }
            )
        }
        // A single result keeps half the row width.
        if (results.size == 1) Spacer(Modifier.weight(1f))
    }
}

/*
 * Draws the capability picker for the create screen. ModeBar
 * lays out the list of CreateMode entries as one row of equal-width cells. Each cell shows an icon
 * chosen by modeIcon from the mode's id, plus its name and credit cost. The row keeps no state of
 * its own: the caller supplies the selected id and gets the tapped id back through onPick.
 */
/**
 * Highlights only the mode whose id equals modeId, so if no id matches, no cell is highlighted. A
 * tap only reports the id through onPick, and the highlight moves only after the caller passes
 * that id back in as modeId.
 */
@Composable
private fun ModeBar(
    modes: List<CreateMode>,
    modeId: String,
    onPick: (String) -> Unit
) {
    // Clip comes before background so the surface fill is rounded, and the border uses the same
    // shape. The 4dp padding makes the outer gutter match the 4dp gap between cells.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // An empty list is treated as still loading, so a placeholder text replaces the cells
        // instead of leaving the row blank.
        if (modes.isEmpty()) {
            Text(
                "正在获取能力…",
                Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                color = SdColor.inkTertiary, style = SdText.caption
            )
        } else modes.forEach { m ->
            val on = m.id == modeId
            // weight(1f) gives every mode an equal share of the width. For example, four modes in
            // the row each get a quarter of the space left after three 4dp gaps. clickable comes
            // after clip, so the ripple stays inside the rounded cell. The padding comes after
            // clickable, so the whole padded cell responds to taps.
            Column(
                Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(SdRadius.btn))
                    .background(if (on) SdColor.brandSoft else Color.Transparent)
                    .clickable { onPick(m.id) }
                    .padding(vertical = 9.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The icon is marked decorative because the name text below it describes the cell.
                // Its tint switches with the same selected flag as the text.
                Icon(
                    modeIcon(m.id),
                    contentDescription = null,
                    Modifier.size(19.dp),
                    tint = if (on) SdColor.brand else SdColor.inkSecondary
                )
                // Separates the icon from the name.
                Spacer(Modifier.height(5.dp))
                // 单行显示名称，超出部分省略
                Text(
                    m.name,
                    color = if (on) SdColor.brand else SdColor.inkSecondary,
                    fontSize = 12.sp,
                    fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // 积分说明
                Text(
                    "${m.credits} 积分",
                    color = if (on) SdColor.brand else SdColor.inkTertiary,
                    style = SdText.micro
                )
            }
        }
    }
}

/*
 * Renders the prompt-entry card of a creation screen. The header title depends on whether the
 * mode's id is "copy", and a length counter sits beside it, above a text field with a placeholder
 * overlay and a row of actions. The composable keeps no state; the caller owns the prompt and gets
 * every edit through onPromptChange, including the empty string sent by the clear action.
 */
// PromptCard: a bordered card with a description header, a character counter,
// a prompt text field, and the inspire and clear actions.
@Composable
private fun PromptCard(
    mode: CreateMode,
    prompt: String,
    onPromptChange: (String) -> Unit,
    onInspire: () -> Unit,
) {
    // One shape is shared by clip and border so the background and outline follow the same rounded
    // corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    Column(
        modifier = Modifier.fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the title take all leftover width, which pushes the counter to the
            // right edge.
            Text(
                text = if (mode.id == "copy") "需求描述" else "画面描述",
                style = SdText.sectionTitle, color = SdColor.ink, modifier = Modifier.weight(1f),
            )
            // The counter shows String.length, so a prompt of 10 Chinese characters reads
            // "10/2000".
            Text("${prompt.length}/2000", style = SdText.micro, color = SdColor.inkDisabled)
        }
        Spacer(Modifier.height(SdSpace.sm))
        Box(
            modifier = Modifier.fillMaxWidth()
                .heightIn(min = 88.dp)
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(SdColor.fill)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // BasicTextField has no placeholder of its own, so one is drawn in the same
            // TopStart-aligned Box only while the prompt is empty. A blank mode.hint, empty or
            // whitespace only, falls back to the default text.
            if (prompt.isEmpty()) {
                Text(
                    mode.hint.ifBlank { "描述你想要的画面" },
                    style = SdText.body, color = SdColor.inkDisabled,
                )
            }
            // Declared after the placeholder, so it is drawn on top and receives the taps.
            BasicTextField(
                value = prompt, onValueChange = onPromptChange,
                textStyle = TextStyle(color = SdColor.ink, fontSize = 14.sp, lineHeight = 22.sp),
                cursorBrush = SolidColor(SdColor.brand),
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Spacer(Modifier.height(SdSpace.sm))
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // clip comes before clickable so the ripple keeps the rounded corners, and padding
            // after clickable widens the tappable area.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.clip(RoundedCornerShape(SdRadius.btn)).clickable(onClick = onInspire)
                    .padding(horizontal = 2.dp, vertical = 4.dp),
            ) {
                Icon(SdGlyph.sparkles, null, Modifier.size(14.dp), tint = SdColor.brand)
                Spacer(Modifier.width(5.dp))
                Text("换个灵感", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = SdColor.brand)
            }
            // The weighted spacer pushes the clear action to the far right.
            Spacer(Modifier.weight(1f))
            // Clear appears only for a non-empty prompt. It sends "" through onPromptChange, and
            // that brings the placeholder back.
            if (prompt.isNotEmpty()) {
                Text(
                    "清空",
                    fontSize = 12.sp, color = SdColor.inkTertiary,
                    modifier = Modifier.clip(RoundedCornerShape(SdRadius.xs))
                        .clickable { onPromptChange("") }
                        .padding(horizontal = 6.dp, vertical = 4.dp),
                )
            }
        }
    }
}

/*
 * Draws a stateless settings card with a row of aspect-ratio tiles built from RATIOS and a
 * horizontally scrolling row of style chips built from STYLES. The selected ratio value and style
 * come in as parameters. Each tap only reports the choice through onRatio or onStyle, so the
 * caller must store the new value and pass it back before the highlight moves.
 */
/**
 * ratio is matched against Ratio.value and style against Style.name; a null style means no style
 * is chosen.
 */
@Composable
private fun ParamsCard(ratio: String, onRatio: (String) -> Unit, style: Style?, onStyle: (Style?) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(SdSpace.md)
    ) {
        Text("画面比例", color = SdColor.ink, style = SdText.sectionTitle)
        Spacer(Modifier.height(SdSpace.sm))
        Row(horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)) {
            for (r in RATIOS) {
                // If ratio matches no entry, no tile is highlighted.
                val act = ratio == r.value
                Column(
                    modifier = Modifier.weight(1f)
                        .clip(RoundedCornerShape(SdRadius.btn))
                        .background(if (act) SdColor.brandSoft else SdColor.surface)
                        .border(1.dp, if (act) SdColor.brand else SdColor.line, RoundedCornerShape(SdRadius.btn))
                        .clickable { onRatio(r.value) }
                        .padding(vertical = 9.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // 缩略图（按宽高比缩放示意）
                    val scale = 22.dp
                    // The longer side is fixed at 22dp and the shorter one scaled to keep the
                    // ratio: 16:9 gives 22dp wide by 12.375dp high, 3:4 gives 16.5dp by 22dp, and
                    // 1:1 gives 22dp square.
                    Box(
                        modifier = Modifier
                            .size(
                                width = scale * r.w / maxOf(r.w, r.h),
                                height = scale * r.h / maxOf(r.w, r.h)
                            )
                            .clip(RoundedCornerShape(2.dp))
                            .background(if (act) SdColor.brand else SdColor.inkDisabled)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        r.label, fontSize = 12.sp,
                        fontWeight = if (act) FontWeight.Medium else FontWeight.Normal,
                        color = if (act) SdColor.brand else SdColor.inkSecondary
                    )
                }
            }
        }
        Spacer(Modifier.height(SdSpace.md))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("风格", color = SdColor.ink, style = SdText.sectionTitle, modifier = Modifier.weight(1f))
            // The clear link appears only while a style is chosen, and tapping it reports null.
            if (style != null) {
                Text(
                    "不限", fontSize = 12.sp, color = SdColor.inkTertiary,
                    modifier = Modifier.clip(RoundedCornerShape(SdRadius.xs))
                        .clickable { onStyle(null) }.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        Spacer(Modifier.height(SdSpace.sm))
        // 风格横向胶囊
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(SdSpace.sm)
        ) {
            for (s in STYLES) {
                // Selection compares names rather than whole Style objects, so any style with the
                // same name counts as selected. Tapping the selected chip reports null to clear
                // it, and tapping any other chip reports that style.
                SdChip(
                    text = "${s.name}",
                    selected = style?.name == s.name,
                    onClick = { onStyle(if (style?.name == s.name) null else s) }
                )
            }
        }
    }
}

/*
 * Renders the reference-image picker card for an AI image-creation screen. RefCard takes a busy flag, an optional preview bitmap and a pick callback, and the busy flag and
 * bitmap decide what the card shows.
 */
/**
 * Modifier order matters here: clip comes before background so the fill follows the rounded
 * corners, and padding comes after clickable so the padded area also takes taps. While busy is
 * true the card ignores taps.
 */
@Composable
private fun RefCard(
    busy: Boolean,
    preview: Bitmap?,
    onPick: () -> Unit,
) {
    val shape = RoundedCornerShape(SdRadius.sm)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .clickable(enabled = !busy, onClick = onPick)
            .padding(SdSpace.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // ContentScale.Crop fills the whole 56dp square, so images of any aspect ratio give a
        // uniform thumbnail.
        if (preview != null) {
            Image(
                bitmap = preview.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(SdRadius.xs)),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder has the same size and corner shape as the thumbnail, so the text
            // column does not move when a preview arrives.
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(SdRadius.xs))
                    .background(SdColor.fill),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = SdGlyph.image,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = SdColor.inkDisabled,
                )
            }
        }
        Spacer(Modifier.width(SdSpace.md))
        // weight(1f) gives the text all the spare width, which keeps the chevron against the right
        // edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = when {
                    busy -> "正在处理图片…"
                    preview != null -> "已选择参考图"
                    else -> "选择参考图"
                },
                color = SdColor.ink,
                style = SdText.rowTitle,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = "会先压到 1536 像素再上传，不耗你太多流量",
                color = SdColor.inkTertiary,
                style = SdText.micro,
            )
        }
        // The chevron is decorative and has no content description.
        Icon(
            imageVector = SdGlyph.chevron,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SdColor.inkDisabled,
        )
    }
}

/*
 * Shows generation results as a header row with image count and point cost, plus square tiles that
 * each display a local Bitmap. A tile opens only once its bitmap is present and shows a loading
 * label until then. Save is a separate tap target inside the tile.
 */
@Composable
private fun ResultHeader(count: Int, cost: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = SdSpace.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the title take the leftover width, which pushes the count and cost label
        // to the right edge.
        Text("生成结果", color = SdColor.ink, style = SdText.sectionTitle, modifier = Modifier.weight(1f))
        // Both numbers are shown exactly as passed in; for example, count 4 and cost 8 render as
        // "4 张 · 8 积分".
        Text("$count 张 · $cost 积分", color = SdColor.inkTertiary, style = SdText.micro)
    }
}

/**
 * 单张结果卡 = 生成图（本地 Bitmap，点击打开）+ 悬浮「保存」按钮；图未载入时显示占位文字。
 */
@Composable
private fun ResultTile(bitmap: Bitmap?, modifier: Modifier, onOpen: () -> Unit, onSave: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the ripple follow the
    // rounded shape. While bitmap is null the tile cannot be clicked.
    Box(
        modifier.aspectRatio(1f).clip(RoundedCornerShape(SdRadius.sm)).background(SdColor.fill).clickable(enabled = bitmap != null, onClick = onOpen),
        contentAlignment = Alignment.TopStart,
    ) {
        if (bitmap != null) {
            // Crop fills the 1:1 tile and trims the edges of non-square images.
            Image(bitmap.asImageBitmap(), null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // This nested clickable takes taps on the button, so saving does not also trigger
            // onOpen.
            Box(
                Modifier.align(Alignment.BottomEnd).padding(6.dp).size(28.dp).clip(RoundedCornerShape(SdRadius.btn))
                    .background(Color(0xB3000000)).clickable(onClick = onSave),
                contentAlignment = Alignment.Center,
            ) { Icon(SdGlyph.download, "保存", Modifier.size(15.dp), Color.White) }
        } else {
            Text("载入中…", color = SdColor.inkDisabled, style = SdText.micro, modifier = Modifier.align(Alignment.Center))
        }
    }
}

/*
 * Renders a private composable for an AI creation screen: a bordered surface card holding a
 * vertical stack of texts, each followed by a small tap target that passes that exact string to
 * the caller's onCopy callback. The copying itself happens only in the callback; this code never
 * touches the clipboard. Colors, spacing, radii and the icon all come from the shared Sd theme
 * objects.
 */
// Draws a card that lists copyable texts, each with a tap target that copies it.

@Composable
private fun TextCopyCard(texts: List<String>, onCopy: (String) -> Unit) {
    // The shape is built once and used for both clip and border, so the background and the outline
    // share the same corners.
    val shape = RoundedCornerShape(SdRadius.sm)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        // An empty list draws only the padded, bordered card with nothing inside.
        for (t in texts) {
            Text(t, style = SdText.body, color = SdColor.ink)
            Spacer(Modifier.height(SdSpace.sm))
            // Clipping comes before clickable, so the press ripple stays inside the small rounded
            // target and not the whole row.
            Row(
                Modifier
                    .clip(RoundedCornerShape(SdRadius.xs))
                    .clickable { onCopy(t) }
                    .padding(horizontal = 6.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null content description leaves the icon undescribed; the label beside it
                // gives the action its readable text.
                Icon(SdGlyph.copy, null,
                    tint = SdColor.inkTertiary, modifier = Modifier.size(13.dp))
                Spacer(Modifier.width(4.dp))
                Text("复制这条", fontSize = 11.sp, color = SdColor.inkTertiary)
            }
            // Divider after every text that differs from the last one
            if (t != texts.last()) {
                // The test compares values, so with ["a", "b", "a"] neither "a" gets a divider and
                // only "b" is followed by one.
                Spacer(Modifier.height(SdSpace.md))
                Box(Modifier.fillMaxWidth().height(SdSize.hairline).background(SdColor.lineSoft))
                Spacer(Modifier.height(SdSpace.md))
            }
        }
    }
}

/*
 * Renders a stateless card that lists abilities handled outside the app and offers one tappable
 * pill, which hands the tap to the caller's onOpenWeb callback. All colors, spacing, radii and
 * glyphs come from the Sd theme objects, so restyling happens there.
 */
// Draws the bordered card listing the remaining abilities with a link that opens the web version.
@Composable
private fun MoreAbilityCard(onOpenWeb: () -> Unit) {
    // The same shape is passed to both clip and border, so the outline follows the rounded corners
    // exactly.
    val shape = RoundedCornerShape(SdRadius.sm)
    // Modifier order matters here: clip comes before background so the fill stays inside the
    // corners, and padding comes last so it insets the content, not the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, shape)
            .padding(SdSpace.md),
    ) {
        Text("还有这些能力", style = SdText.sectionTitle, color = SdColor.ink)
        Spacer(Modifier.height(6.dp))
        // The copy says these tasks take minutes to half an hour, which is why they are sent to
        // the web version.
        Text(
            "文生视频、图生视频、数字人口播、AI 配音、声音训练、LOGO 与海报、去水印 —— 这些一次要跑几分钟到半小时，放在手机里等不合适，在网页版做。",
            style = SdText.micro,
            color = SdColor.inkTertiary,
        )
        Spacer(Modifier.height(SdSpace.md))
        // Clip comes before clickable so the touch ripple stays inside the rounded pill. Padding
        // comes after it, so the whole padded area responds to taps.
        Row(
            modifier = Modifier
                .clip(RoundedCornerShape(SdRadius.btn))
                .background(SdColor.brandSoft)
                .clickable(onClick = onOpenWeb)
                .padding(horizontal = 14.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The content description is null because the text beside it already labels the
            // action.
            Icon(SdGlyph.externalLink, null, Modifier.size(15.dp), SdColor.brand)
            Spacer(Modifier.width(6.dp))
            Text("打开网页版", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SdColor.brand)
        }
    }
}

/*
 * Draws a progress card for image generation, and provides helpers that format cent amounts as
 * yuan and write a bitmap to the shared gallery as a JPEG. ProgressBlock holds no state and
 * redraws from whatever done, total and stage the caller passes. saveToGallery returns a Boolean
 * and never throws.
 */
@Composable
private fun ProgressBlock(done: Int, total: Int, stage: String) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(SdRadius.sm))
            .background(SdColor.surface)
            .border(1.dp, SdColor.line, RoundedCornerShape(SdRadius.sm))
            .padding(SdSpace.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank or whitespace-only stage falls back to the default label.
            Text(
                stage.ifBlank { "正在生成" }, modifier = Modifier.weight(1f),
                style = SdText.rowTitle, color = SdColor.ink,
            )
            // The counter appears only when total is positive, so a zero total hides it.
            if (total > 0)
                Text("$done / $total", style = SdText.caption, color = SdColor.inkTertiary)
        }
        Spacer(Modifier.height(SdSpace.sm))
        // Without a known total, show a fixed partial bar
        val frac = if (total > 0) done / total.toFloat() else 0.25f
        Box(
            Modifier.fillMaxWidth().height(4.dp).clip(RoundedCornerShape(2.dp))
                .background(SdColor.fill),
        ) {
            // The fill is clamped so at least 6% always shows: 0 of 10 gives 0, raised to 0.06,
            // and 12 of 10 gives 1.2, capped at 1.
            Box(
                Modifier.fillMaxWidth(frac.coerceIn(0.06f, 1f)).height(4.dp)
                    .clip(RoundedCornerShape(2.dp)).background(SdColor.brand),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text("冷启动要开一次机器，第一张会慢一些，之后就快了。",
            style = SdText.micro, color = SdColor.inkTertiary)
    }
}

/* ---------- helpers ---------- */

private fun yuan(cents: Long): String = "%.2f".format(Locale.CHINA, cents / 100.0)

/**
 * Widens to Long so both overloads share one format, for example 1999 cents gives "19.99".
 */
private fun yuan(cents: Int): String = yuan(cents.toLong())

private fun saveToGallery(context: Context, bmp: Bitmap): Boolean {
    // Only the MediaStore path (API 29+) is supported; older versions report failure.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
    return try {
        // The timestamp has one-second resolution, so the display name changes only once per
        // second.
        val name = "sd_ai_" + SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".jpg"
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/深度探知")
        }
        // If insert returns null, no gallery entry was created and the function reports failure.
        val uri = context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
        ) ?: return false
        // The result is true whenever the stream opens and compress returns without throwing,
        // because compress's own return value is not checked.
        context.contentResolver.openOutputStream(uri)?.use {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, it)
        } != null
    } catch (e: Exception) {
        // Any exception from insert, open or write becomes false.
        false
    }
}
