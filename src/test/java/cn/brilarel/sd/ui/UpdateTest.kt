/*
 * Compose tests of the update offer on MainActivity under Robolectric. Each test starts with
 * version 55 (1.7.0) published and installs from unknown sources refused, and the @After step
 * publishes 54 so nothing newer stays offered. The tests cover the download into the external
 * "update" folder, the permission step and installer intent, the per-version snooze and forced
 * offer, and a failed download with its retry.
 */
package cn.brilarel.sd.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.MainActivity
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.shows
import cn.brilarel.sd.started
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 26: the update the stand-in publishes, shown 2.2 s after the start, downloaded, installed or snoozed. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    /**
     * Declared above the init block that uses it, because Kotlin runs property initializers and
     * init blocks in source order.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()

    // Installs from unknown sources start out not allowed (Robolectric keeps this switch across tests).
    init { Stand.server.publish(55, "1.7.0"); shadowOf(app.packageManager).setCanRequestPackageInstalls(false) }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Runs after every test, so the 55 published in init does not carry into later tests.
     */
    @After
    fun noneNewer() = Stand.server.publish(54, "1.6.19")

    private fun offered() { rule.started(); rule.shows("立即更新") }

    /** A new start of the app's screen: SdApp checks again 2.2 s after it. */
    private fun restart() { rule.activityRule.scenario.recreate(); rule.waitForIdle() }

    @Test
    fun anUpdateIsDownloadedIntoTheUpdateFolderAndHandedToTheInstaller() {
        offered()
        // 48 KB is 48 × 1024 = 49152 bytes, the server's default apk() size; the spacing around
        // the dot must match exactly.
        rule.onNodeWithText("v1.7.0  ·  48 KB").assertExists()
        rule.onNodeWithText("工单支持补充回复").assertExists()
        rule.onNodeWithText("立即更新").performClick()

        // Installs not allowed yet: the downloaded package waits for the permission.
        rule.shows("去开启权限")
        val apk = File(app.getExternalFilesDir("update"), "sd-app-1.7.0.apk")
        assertEquals(48 * 1024L, apk.length())
        rule.onNodeWithText("去开启权限").performClick()
        // Installs are still refused here, so the click opens this app's system setting instead of
        // the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("去开启权限").performClick()
        // Drains started activities up to the first VIEW intent; the sequence ends at null, so
        // first throws if the installer was never started.
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("content://cn.brilarel.sd.fileprovider/update/sd-app-1.7.0.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun laterSnoozesThisVersionOnlyAndAForcedUpdateOffersNoLater() {
        offered()
        rule.onNodeWithText("稍后再说").performClick()
        // The snooze is keyed by version code.
        assertTrue(AppUpdate.isSnoozed(app, 55))
        restart()
        // The test clock only moves when advanced; 3 s passes the 2.2 s delay, so an offer would
        // be showing by now.
        rule.mainClock.advanceTimeBy(3_000)
        assertTrue(rule.onAllNodesWithText("立即更新").fetchSemanticsNodes().isEmpty())

        // minSupported 55 makes the offer mandatory, and code 56 is not snoozed, so it appears
        // again.
        Stand.server.publish(56, "1.7.1", minSupported = 55)
        restart()
        rule.shows("此版本为必须更新，完成安装后才能继续使用")
        assertFalse(rule.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun aFailedDownloadOffersRedownload() {
        offered()
        // Published before the click, so fetching the offered 1.7.0 file fails with 404.
        Stand.server.publish(56, "1.7.1") // the offered package is withdrawn
        rule.onNodeWithText("立即更新").performClick()
        rule.shows("下载失败（404）")

        // Republishing 55 lets the retry fetch the same file; installs are still refused, so it
        // stops at the permission prompt.
        Stand.server.publish(55, "1.7.0")
        rule.onNodeWithText("重新下载").performClick()
        rule.shows("已下载完成，需允许「安装未知应用」后继续")
        assertEquals(48 * 1024L, File(app.getExternalFilesDir("update"), "sd-app-1.7.0.apk").length())
    }
}
