package cn.brilarel.sd.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.Avatar
import cn.brilarel.sd.data.AvatarStore
import cn.brilarel.sd.data.PlatformRepo
import cn.brilarel.sd.ui.avatar.AvatarPalette
import cn.brilarel.sd.ui.avatar.avatarColorIndex
import cn.brilarel.sd.screenshot
import cn.brilarel.sd.started
import cn.brilarel.sd.tab
import cn.brilarel.sd.until
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

/** Tickets (job 14) and the avatar page (job 17), opened from MainActivity's profile tab, against the stand-in. */
@RunWith(AndroidJUnit4::class)
class TicketsAvatarTest {
    init { Stand.server; Stand.login() }

    /** For [storedPhotoShowsOnTheProfileTab]: a photo of one colour, stored as 使用 stores it, before MainActivity starts. */
    @get:Rule(order = 0)
    val storedPhoto = TestRule { base, test ->
        if (test.methodName == "storedPhotoShowsOnTheProfileTab") {
            val app = ApplicationProvider.getApplicationContext<Application>()
            AvatarStore.load(Auth.profile!!.sub)
            AvatarStore.set(AvatarStore.savePhoto(app, Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(PHOTO) })!!)
        }
        base
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /** Scrolls the list to a row, once the list has loaded it. */
    private fun scrollTo(text: String) =
        rule.waitUntil(5000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun waitForText(text: String, substring: Boolean = false) =
        rule.waitUntil(5000) { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun newTicketThenItsConversationAndAReply() {
        rule.started()
        rule.tab("我的")
        scrollTo("工单与售后")
        rule.onNodeWithText("工单与售后").performClick()
        waitForText("官网交付进度")

        // 新建: kind, title, description, through the dialog
        val title = "备案材料怎么补"
        rule.onNodeWithText("新建").performClick()
        rule.onNodeWithText("提交新工单").assertExists()
        rule.onNode(hasText("交付") and hasAnyAncestor(isDialog())).performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(title)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("  营业执照要原件扫描吗？ ")
        rule.onNodeWithText("提交").performClick()
        scrollTo(title)
        waitForText(title)
        rule.onNodeWithText("提交新工单").assertDoesNotExist()
        val created = runBlocking { PlatformRepo.tickets() }.single { it.title == title }
        assertEquals("delivery", created.kind)
        assertEquals("营业执照要原件扫描吗？", created.detail)

        // the card, then its detail: header, the user's description, the staff's answer
        rule.onNodeWithText(created.ticketNo).assertExists()
        rule.onNodeWithText(title).performClick()
        waitForText("工单详情")
        waitForText("处理人：交付专员")
        rule.onNodeWithText("营业执照要原件扫描吗？").assertExists()
        rule.onNodeWithText("我  ", substring = true).assertExists()
        rule.onNodeWithText("交付专员  ", substring = true).assertExists()
        rule.onNodeWithText(created.replies.single().content).assertExists()

        // a reply through the bar at the bottom
        rule.onNode(hasSetTextAction()).performTextInput("  材料已补交，请查收  ")
        rule.onNodeWithText("发送").performClick()
        rule.waitUntil(5000) { runBlocking { PlatformRepo.ticket(created.ticketNo) }.replies.size == 2 }
        val reply = runBlocking { PlatformRepo.ticket(created.ticketNo) }.replies.last()
        assertEquals("材料已补交，请查收", reply.content)
        assertFalse(reply.fromStaff)
        waitForText("材料已补交，请查收")
        rule.onNodeWithText("补充说明或追问…").assertExists() // the draft was cleared

        // back to the list, which reloads; a closed ticket has no reply bar
        rule.onNodeWithContentDescription("返回").performClick()
        scrollTo("发票抬头写错了")
        rule.onNodeWithText("发票抬头写错了").performClick()
        waitForText("工单已关闭")
        rule.onNodeWithText("补充说明或追问…").assertDoesNotExist()
        rule.onNodeWithContentDescription("返回").performClick()
        waitForText("官网交付进度")
        rule.onNodeWithContentDescription("返回").performClick()
        scrollTo("工单与售后") // back on the profile tab
    }

    /** Swatches and symbols: clickable, with no text or description of their own. */
    private val cell = SemanticsMatcher("avatar cell") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsProperties.ContentDescription !in it.config
    }

    private fun cellsBelow(title: String) = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.bottom.let { top ->
        rule.onAllNodes(cell).fetchSemanticsNodes().filter { it.boundsInRoot.top > top }.map { it.id }
    }

    private fun clickCell(id: Int) = rule.onNode(SemanticsMatcher("id $id") { it.id == id }).performClick()

    /** The choice is kept: loading the account's avatar again gives it back. */
    private fun assertKept(expected: Avatar?) {
        rule.waitForIdle()
        assertEquals(expected, AvatarStore.current)
        AvatarStore.load(Auth.profile!!.sub)
        assertEquals(expected, AvatarStore.current)
    }

    @Test
    fun letterSymbolPhotoAndReset() {
        val profile = Auth.profile!!
        rule.started()
        rule.tab("我的")
        rule.waitForIdle()
        AvatarStore.reset()
        rule.onNode(cell).performClick() // the profile tab's avatar, the one cell there
        rule.onNodeWithText("默认头像 · 按账号自动配色").assertExists()

        // letter: soft style in the account's colour, then a picked colour keeps the style
        rule.onNodeWithText("浅色").performClick()
        assertKept(Avatar.Letter(avatarColorIndex(profile.sub), true))
        rule.onNodeWithText("字母头像 · 自定义配色").assertExists()
        val swatches = cellsBelow("字母头像").take(AvatarPalette.all.size)
        clickCell(swatches[2])
        assertKept(Avatar.Letter(2, true))

        // symbol
        rule.onNode(hasScrollAction()).performScrollToIndex(2)
        clickCell(cellsBelow("图形头像")[5])
        assertKept(Avatar.Symbol(5))

        // album photo: the picker answers with a content Uri the resolver opens; crop, then use
        val png = ByteArrayOutputStream().also {
            javax.imageio.ImageIO.write(java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
        val uri = Uri.parse("content://media/picker/0/photo/7")
        shadowOf(rule.activity.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        rule.onNode(hasScrollAction()).performScrollToIndex(3)
        rule.onNodeWithText("从相册选择照片").performClick()
        val pick = shadowOf(rule.activity).nextStartedActivityForResult
        shadowOf(rule.activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitForText("调整头像")
        rule.onNodeWithText("使用").performClick()
        rule.waitUntil(5000) { AvatarStore.current is Avatar.Photo }
        val photo = AvatarStore.current as Avatar.Photo
        assertTrue(AvatarStore.photoFile(rule.activity, photo.file).isFile)
        rule.onNodeWithText("调整头像").assertDoesNotExist()
        assertKept(photo)
        rule.onNodeWithText("重新上传照片").assertExists()

        // reset: back to nothing stored, and the photo file is gone
        rule.onNodeWithText("恢复默认头像").performClick()
        assertKept(null)
        assertFalse(AvatarStore.photoFile(rule.activity, photo.file).exists())
        rule.onNodeWithText("从相册选择照片").assertExists()
        rule.onNodeWithContentDescription("返回").performClick()
        scrollTo("工单与售后") // back on the profile tab
    }

    /** The drawing, under native graphics: the profile tab's avatar shows the stored photo's colour at its centre. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun storedPhotoShowsOnTheProfileTab() {
        rule.started()
        rule.tab("我的")
        val centre = rule.onNode(cell).fetchSemanticsNode().boundsInWindow.center
        rule.until { rule.activity.screenshot().getPixel(centre.x.toInt(), centre.y.toInt()) == PHOTO }
    }

    private companion object {
        const val PHOTO = 0xFF2E7D32.toInt()
    }
}
