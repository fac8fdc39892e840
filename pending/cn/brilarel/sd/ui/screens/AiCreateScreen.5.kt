/*
 * Four private composables adapt the AI create screen's state to its prompt card, reference card,
 * generate button and result tiles. The caller owns every state holder and passes it in. Prompt
 * edits and random samples are written straight into the shared MutableState, and problems are
 * reported through the toast state or the onToast callback. Generation progress comes in as a
 * GenState and controls only the button's label, its enabled flag and its busy flag. Result tiles
 * read bitmaps from loadedImages by URL and either preview them or save them to the gallery.
 */
package cn.brilarel.sd.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.brilarel.sd.data.CreateMode
import cn.brilarel.sd.data.CreateResult
import cn.brilarel.sd.ui.components.SdPrimaryButton
import cn.brilarel.sd.ui.theme.SdColor
import cn.brilarel.sd.ui.theme.SdSpace
import cn.brilarel.sd.ui.theme.SdText
import kotlin.random.Random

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
    referenceSet: MutableState<Boolean>,
    referenceBitmap: MutableState<Bitmap?>
) {
    // The launcher asks for any image MIME type, and the chosen Uri is handled by whatever
    // callback the caller registered with it.
    RefCard(referenceSet.value, referenceBitmap.value, { launcher.launch("image/*") })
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
        label = if (working) "生成中…" else
            "生成 · ${mode.credits} 积分（¥${yuan(mode.cents)}）",
        modifier = Modifier.fillMaxWidth(),
        enabled = !working && modes.isNotEmpty(),
        busy = working,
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
        // or one whose image is not yet in loadedImages, gets a null bitmap, so its click and long
        // click do nothing. A long click reports a success or failure message through onToast.
        results.forEach { r ->
            val img = r.url?.let { loadedImages[it] }
            ResultTile(
                bitmap = img,
                modifier = Modifier.weight(1f),
                onClick = { img?.let { onPreview(it) } },
                onLongClick = { img?.let { onToast(if (saveToGallery(context, it)) "已保存到相册" else "保存失败，换台设备再试") } }
            )
        }
        // A single result keeps half the row width.
        if (results.size == 1) Spacer(Modifier.weight(1f))
    }
}
