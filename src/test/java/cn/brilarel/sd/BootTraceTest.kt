/*
 * Tests BootTrace, which keeps how far each start got and the last crash text across process
 * starts, and the two screens that show that record: CrashActivity and MainActivity's recovery
 * page. newProcess imitates a restart by clearing BootTrace's private begun flag, so begin loads
 * the stored state again; previousStage and previousCrash then report what the earlier start
 * wrote. Activities are built with Robolectric and inspected as plain view trees. The clipboard
 * and started intents are read back from the system service and the shadows.
 */
package cn.brilarel.sd

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Button
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class BootTraceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Only the side effect matters: reading server starts it once and sets the host properties the
     * app reads.
     */
    init { Stand.server }

    /** A new process: BootTrace reads the files again on its next begin. */
    private fun newProcess() {
        // Kotlin keeps an object's property in a static field, so it is written with a null
        // receiver.
        BootTrace::class.java.getDeclaredField("begun").apply { isAccessible = true }.setBoolean(null, false)
        BootTrace.begin(app)
    }

    @Test
    fun stagesAndCrashTextCarryOverToTheNextStart() {
        // SdApplication.onCreate already ran for this start and got as far as the init stage.
        assertEquals(BootTrace.S_INITED, BootTrace.lastStage(app))
        BootTrace.mark(app, BootTrace.S_ACTIVITY)
        BootTrace.writeCrash(app, "boom")

        newProcess()
        // The stage marked before the restart is what the new start reports as previous, even
        // though this start has marked its own stages since.
        assertEquals(BootTrace.S_ACTIVITY, BootTrace.previousStage())
        assertEquals("boom", BootTrace.previousCrash())
        // A crash carried over counts as unsent until markCrashSent is called, and that flag also
        // survives into the next start.
        assertFalse(BootTrace.crashAlreadySent(app))
        BootTrace.markCrashSent(app)
        assertTrue(BootTrace.crashAlreadySent(app))

        BootTrace.clearBoot(app); BootTrace.clearCrash(app)
        newProcess()
        // With both records cleared, the previous stage reads as 0, which stageName turns into its
        // unknown-place label.
        assertEquals(0, BootTrace.previousStage())
        assertNull(BootTrace.previousCrash())
        assertFalse(BootTrace.crashAlreadySent(app))
        assertEquals("未知位置", BootTrace.stageName(0))
    }

    @Test
    fun crashPageShowsTheTraceAndCopiesIt() {
        val intent = Intent(app, CrashActivity::class.java).putExtra(CrashActivity.EXTRA_TRACE, "java.lang.IllegalStateException: x")
        val activity = Robolectric.buildActivity(CrashActivity::class.java, intent).setup().get()
        // CrashActivity builds its layout in code: a single LinearLayout under the content root
        // holds the trace text and the buttons.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        val views = (0 until root.childCount).map { root.getChildAt(it) }
        // Button extends TextView, so the button exclusion keeps a button label from satisfying
        // this check.
        assertTrue(views.any { it is TextView && it !is Button && it.text.toString() == "java.lang.IllegalStateException: x" })
        views.filterIsInstance<Button>().first { it.text.toString() == "复制错误信息" }.performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("java.lang.IllegalStateException: x", clip.getItemAt(0).text)
        views.filterIsInstance<Button>().first { it.text.toString() == "退出" }.performClick()
        assertTrue(activity.isFinishing)
    }

    private fun texts(a: Activity): List<TextView> {
        // The recovery page is a ScrollView around a LinearLayout. Any other root, such as the
        // ComposeView of a normal start, yields an empty list.
        val root = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as? ScrollView)?.getChildAt(0) as? LinearLayout
            ?: return emptyList()
        return (0 until root.childCount).mapNotNull { root.getChildAt(it) as? TextView }
    }

    @Test
    fun interruptedLaunchShowsTheRecoveryPageAndReopeningStartsTheApp() {
        // A start that reached the composed stage and left a crash, so the next MainActivity start
        // is treated as interrupted and shows the recovery page.
        BootTrace.mark(app, BootTrace.S_COMPOSED)
        BootTrace.writeCrash(app, "java.lang.IllegalStateException: y")
        newProcess()
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun tap(label: String) = texts(first).first { it.text.toString() == label }.performClick()
        tap("复制诊断信息")
        val detail = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // The copied diagnostics name the stage as stage=4 followed by a space and end with the
        // crash text, so S_COMPOSED is stage 4.
        assertTrue(detail.contains("stage=4 ") && detail.endsWith("java.lang.IllegalStateException: y"))
        tap("用网页版打开")
        assertEquals(FallbackWebActivity::class.java.name, shadowOf(first).nextStartedActivity.component!!.className)
        tap("重新打开")
        val reopen = shadowOf(first).nextStartedActivity
        assertTrue(first.isFinishing)
        // Starting MainActivity with the intent the recovery page sent gives the normal Compose
        // screen, not the recovery page again.
        val second = Robolectric.buildActivity(MainActivity::class.java, reopen).setup()
        assertTrue(second.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) is androidx.compose.ui.platform.ComposeView)
        second.destroy() // else its app screen lives on into the next test class, update dialog and all
    }
}
