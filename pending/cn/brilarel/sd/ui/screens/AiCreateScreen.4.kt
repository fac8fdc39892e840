/*
 * Builds the item list of the AI creation screen as a LazyListScope extension: a mode bar,
 * inspiration tags, the prompt and style card, an optional reference-image picker, a submit
 * button, a block that follows the current generation state, recent results and a link card. All
 * state lives in MutableState holders and a bitmap map owned by the caller. The function reads
 * them to decide which items to emit and writes them from click handlers. When it runs inside a
 * lazy list's content block, the .value reads are snapshot reads, so a change to any of them
 * rebuilds the items in the order below.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.data.RecentItem
import cn.brilarel.sd.ui.components.SdChip
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdRadius
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import kotlinx.coroutines.CoroutineScope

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
    genStateState: MutableState<GenState>,
    selectedTagState: MutableState<String?>,
    toastState: MutableState<String?>,
    promptState: MutableState<String>,
    pickImage: ManagedActivityResultLauncher<String, Uri?>,
    refImageState: MutableState<Uri?>,
    refPreviewState: MutableState<Bitmap?>,
    onSubmit: () -> Unit,
    scope: CoroutineScope,
    countState: MutableState<Int>,
    recentsState: MutableState<List<RecentItem>>,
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
            selected = selectedModeIdState.value,
            onSelect = {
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
        // other modes ask for a description.
        Text(
            text = if (mode.needRef) "上传参考图后生成" else "输入描述后生成",
            style = SdText.caption,
        )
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
                        selected = selectedTagState.value == tag,
                        onClick = {
                            selectedTagState.value = tag
                        },
                    )
                }
            }
        }
    }

    // ==== 选中模式后的内容（除 copy 外）====
    if (selectedModeIdState.value != "copy") {
        // Prompt and style edits are written straight back into the caller's states, so the caller
        // sees every keystroke and style change immediately.
        item {
            ParamsCard(
                prompt = promptState.value,
                onPromptChange = { promptState.value = it },
                style = styleState.value,
                onStyleChange = { styleState.value = it },
            )
        }
    }

    if (mode.needRef) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(SdSpace.md),
            ) {
                // The 48 dp box acts as the picker: tapping it launches the content picker
                // filtered to the image MIME type wildcard.
                Box(
                    modifier = Modifier
                        .size(48.dp)
                        .clip(RoundedCornerShape(SdRadius.sm))
                        .background(SdColor.fill)
                        .clickable { pickImage.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                    // The thumbnail and the status text read different states. The box shows
                    // refPreviewState while the text checks refImageState, so the box can stay
                    // empty while the text already reports a selection.
                    refPreviewState.value?.let {
                        Image(
                            bitmap = it.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }
                // weight(1f) gives the label column the width left after the fixed box. The
                // one-line limit with ellipsis keeps the title from wrapping.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        "作为参考图",
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        if (refImageState.value == null) "尚未选择" else "已选择 · 点击可替换",
                        style = SdText.caption,
                    )
                }
            }
        }
    }

    item {
        // While Running the button ignores taps, so onSubmit cannot start a second run. In every
        // other state, including Failed and Done, it is tappable again.
        val running = genStateState.value is GenState.Running
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(SdRadius.sm))
                .background(SdColor.fill)
                .clickable(enabled = !running) { onSubmit() }
                .padding(SdSpace.md),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                if (running) "生成中…" else "开始生成",
                style = SdText.caption,
            )
        }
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
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(SdRadius.sm))
                        .background(SdColor.dangerSoft)
                        .padding(SdSpace.md),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The message is shown as is and stays until genStateState leaves Failed, for
                    // example when another mode is selected.
                    Text(
                        genState.message,
                        style = SdText.caption,
                        color = SdColor.danger,
                    )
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
                            val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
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
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(SdSpace.lg),
                            verticalAlignment = Alignment.Top,
                        ) {
                            row.forEach { r ->
                                val u = r.url ?: return@forEach
                                // The url guard above never skips here, because imgs was filtered
                                // to non-null URLs; it only yields a non-null key. bitmapCache is
                                // a SnapshotStateMap, so this tile redraws once a bitmap for the
                                // URL is stored.
                                val b = bitmapCache[u]
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(RoundedCornerShape(SdRadius.sm))
                                        .background(SdColor.fill)
                                        .clickable(
                                            enabled = b != null,
                                        ) {
                                            // The elvis return is a second guard, since enabled
                                            // already blocks clicks while b is null. A tap shows
                                            // the full bitmap through previewState.
                                            val img = b ?: return@clickable
                                            previewState.value = img
                                        },
                                    contentAlignment = Alignment.Center,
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
                            // A lone last image gets an empty weighted slot, so it keeps half the
                            // width instead of stretching. With 3 images, the second row holds one
                            // tile and one spacer.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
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
        MoreAbilityCard(onClick = {
            onOpenLink("https://ai-create.example/", "创作")
        })
    }
}
