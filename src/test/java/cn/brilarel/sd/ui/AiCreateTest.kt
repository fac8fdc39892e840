/*
 * Drives MainActivity's create tab through Compose semantics under Robolectric. Each test opens
 * the tab and then works through shows, tap and prompt. These helpers scroll the tab's lazy list
 * before matching and poll until the target appears. Outcomes are checked on screen, through
 * AiCreateRepo, and through Robolectric shadows: the content resolver for the gallery save and the
 * picked photo, the activity for started intents, and the clipboard service. Stand.server keeps
 * its state between tests, so the failing-job test restores jobsFail in a finally block.
 */
package cn.brilarel.sd.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.LoginActivity
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import cn.brilarel.sd.data.AiCreateRepo
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** The create tab (job 25), opened from MainActivity's 创作 tab, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class AiCreateTest {
    /**
     * Runs when JUnit builds the instance, before the rule launches MainActivity, so the tab first
     * composes for a signed-in account. Stand.server is read before Stand.login(), so any set-up
     * it triggers happens first.
     */
    init { Stand.server; Stand.login() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * The helpers below query the tab's scrollable list, so each test calls this before using
     * them.
     */
    private fun open() { rule.started(); rule.tab("创作") }

    /** Waits for a text on the page or in its list (lazy items below the fold are found by scrolling). */
    private fun shows(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        // Passes either when a node already carries the text or when the list can be scrolled to
        // it. runCatching turns a failed scroll (no list yet, or no match) into false, so
        // waitUntil keeps polling for up to 15 s.
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() ||
            runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring)) }.isSuccess
    }

    /** Lazy items below the fold are not composed: scroll the page's list to the node first. */
    private fun tap(node: SemanticsMatcher) {
        // Polling the scroll makes tap also wait for the item to exist. Clicking the first match
        // then avoids the single-node error when a label occurs more than once.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(node) }.isSuccess }
        rule.onAllNodes(node)[0].performClick()
    }
    private fun tap(text: String) = tap(hasText(text))
    /**
     * onNode(hasSetTextAction()) requires exactly one editable field in composition. The scroll
     * beforehand composes it if it is below the fold.
     */
    private fun prompt(text: String) { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasSetTextAction()); rule.onNode(hasSetTextAction()).performTextInput(text) }
    /** The results grid, once its images have loaded (a loaded tile has a save button). */
    private fun resultsDone() = rule.waitUntil(15_000) {
        // A successful scroll to any 保存 description means at least one tile has finished loading.
        runCatching { rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasContentDescription("保存")) }.isSuccess
    }

    @Test
    fun textToImageWithRatioAndStyleThenPreviewSaveAndTheWebLinks() {
        open()
        shows("图生图")
        tap("竖版")
        tap("胶片")
        prompt("窗台上晒太阳的橘猫")
        // The button label carries the mode's cost: 10 points for text-to-image, 12 for
        // image-to-image in the tests below.
        tap("生成 · 10 积分（¥0.20）")
        shows("冷启动要开一次机器", substring = true)
        resultsDone()
        shows("2 张 · 10 积分")
        // The stand-in got the ratio and the style's suffix with the prompt.
        val job = AiCreateRepo.recent.first().url.substringAfter("/image/").substringBefore("/")
        val text = runBlocking { AiCreateRepo.job(job) }.results.first().text!!
        // The text must start with the prompt plus the 胶片 style suffix and contain 3:4, the ratio
        // picked with 竖版.
        assertTrue(text, text.startsWith("窗台上晒太阳的橘猫，胶片质感") && "3:4" in text)

        // The gallery: the activity's first insert is row 1, whose stream the JPEG is written to.
        val gallery = shadowOf(rule.activity.contentResolver)
        val jpeg = ByteArrayOutputStream()
        // Registered before the save is clicked, because the bytes are written right after the
        // insert and would otherwise go unseen.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), jpeg)
        // Opens the first loaded tile, the clickable node holding the save icon, whose preview
        // offers 保存到相册.
        rule.onAllNodes(hasClickAction() and hasAnyChild(hasContentDescription("保存")))[0].performClick()
        rule.onNodeWithText("保存到相册").performClick()
        shows("已保存到相册")
        val saved = gallery.insertStatements.last()
        assertEquals("Pictures/深度探知", saved.contentValues.getAsString(MediaStore.Images.Media.RELATIVE_PATH))
        assertTrue(jpeg.size() > 0)

        // The result is dropped here. The assertion below compares a second call with exactly the
        // three links opened after this point.
        Stand.browsed()
        rule.onNodeWithText("网页版").performClick()
        tap("帮助")
        tap("打开网页版")
        // Compared as sets, so order and repeats of the opened links do not matter.
        assertEquals(setOf("https://sd-web.example/", "https://sd-web.example/wiki", "https://ai-create.example/"), Stand.browsed().toSet())
    }

    @Test
    fun copyModeIdeasFillThePromptAndAResultIsCopied() {
        open()
        tap("文案生成")
        rule.onNodeWithText("画面比例").assertDoesNotExist()
        // The chip's label is cut short with an ellipsis, but tapping it fills in the whole
        // prompt.
        tap("写一段咖啡店开业的朋友圈…")
        rule.onNode(hasSetTextAction()).assert(hasText("写一段咖啡店开业的朋友圈文案"))
        tap("换个灵感")
        // Read from EditableText, because 换个灵感 picks one of three ideas and the test has to know
        // which.
        val idea = rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[androidx.compose.ui.semantics.SemanticsProperties.EditableText].text
        assertTrue(idea, idea in listOf("给一款白色陶瓷马克杯写三条电商标题", "写一段咖啡店开业的朋友圈文案", "给智能门锁写五条卖点短句"))
        tap("生成 · 3 积分（¥0.06）")
        shows("复制这条")
        tap("复制这条")
        shows("已复制")
        val clip = (rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The expected copy embeds idea.take(24). Each of the three ideas is under 24 characters,
        // for example 14 for the coffee-shop one, so it appears whole.
        assertEquals("标题：${idea.take(24)}，现在就能用上", clip.getItemAt(0).text.toString())
    }

    @Test
    fun loggedOutEmptyPromptAndMissingPhotoAreCaughtThenImageToImage() {
        Stand.logout()
        open()
        tap("生成 · 10 积分（¥0.20）")
        // While logged out, generating starts LoginActivity for a result instead of submitting.
        assertEquals(LoginActivity::class.java.name, shadowOf(rule.activity).nextStartedActivityForResult.intent.component!!.className)
        Stand.login()
        tap("生成 · 10 积分（¥0.20）")
        shows("先说清楚你想要什么")

        tap("图生图")
        prompt("换成手绘水彩质感")
        tap("生成 · 12 积分（¥0.24）")
        shows("这个能力要一张参考图")
        // A valid 300×200 PNG is encoded with javax.imageio, which is available on the JVM running
        // the test, so decoding the picked photo gets real image bytes.
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picker/0/photo/9")
        // A supplier is called on each open, so every read of the Uri gets a fresh stream.
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        tap("选择参考图")
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        // Robolectric starts no picker, so the pick is answered by hand with the registered Uri.
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        shows("已选择参考图")
        tap("生成 · 12 积分（¥0.24）")
        resultsDone()
        shows("2 张 · 12 积分")
    }

    @Test
    fun aJobResumesAfterLeavingRecentWorksShowAndAFailedOneIsRetried() {
        open()
        prompt("雪山下的小木屋")
        tap("生成 · 10 积分（¥0.20）")
        shows("冷启动要开一次机器", substring = true)
        // Leaving the tab while the job runs must keep AiCreateRepo.lastJobId set, so coming back
        // resumes the job rather than losing it.
        rule.tab("首页")
        rule.waitForIdle()
        assertTrue(AiCreateRepo.lastJobId != null)
        rule.tab("创作")
        resultsDone()
        rule.tab("首页")
        rule.waitForIdle()
        rule.tab("创作")
        shows("近期生成")

        // A prompt the stand-in refuses fails; after shortening it, 重试 submits again.
        prompt("长".repeat(1001))
        tap("生成 · 10 积分（¥0.20）")
        shows("描述最多 1000 字")
        tap("清空")
        prompt("雪山")
        // 重试 resends with the prompt as it now reads, the shortened one.
        tap("重试")
        resultsDone()

        // A job the machines give up on, whose reply gives error null, shows the refund text.
        Stand.server.jobsFail = true
        // jobsFail is shared server state, so finally resets it even when the wait times out.
        try { tap("生成 · 10 积分（¥0.20）"); shows("生成失败，积分已退回") } finally { Stand.server.jobsFail = false }
    }
}
