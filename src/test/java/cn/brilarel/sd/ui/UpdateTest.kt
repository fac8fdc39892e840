package cn.brilarel.sd.ui

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.Stand
import cn.brilarel.sd.data.AppUpdate
import cn.brilarel.sd.data.UpdateInfo
import cn.brilarel.sd.hostingActivity
import cn.brilarel.sd.ui.components.UpdateHost
import cn.brilarel.sd.ui.theme.SdTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Job 26: the update the stand-in offers, shown as SdApp shows it, downloaded, installed or snoozed. */
@RunWith(AndroidJUnit4::class)
class UpdateTest {
    private val rule = createComposeRule()

    @get:Rule
    val chain = hostingActivity(rule)

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val offered: UpdateInfo = runBlocking { Stand.server; AppUpdate.check() }.info!!
    private var update by mutableStateOf<UpdateInfo?>(offered)

    // Installs from unknown sources start out not allowed (Robolectric keeps this switch across tests).
    init { shadowOf(app.packageManager).setCanRequestPackageInstalls(false) }

    private fun open() = rule.setContent { SdTheme { update?.let { u -> UpdateHost(u) { update = null } } } }

    /** A state write made off the main thread (the download's progress) is announced by the wait, as in StackScreensTest. */
    private fun shows(text: String) = rule.waitUntil(10_000) {
        Snapshot.sendApplyNotifications()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun anUpdateIsDownloadedIntoTheUpdateFolderAndHandedToTheInstaller() {
        open()
        rule.onNodeWithText("v1.7.0  ·  48 KB").assertExists()
        rule.onNodeWithText("工单支持补充回复").assertExists()
        rule.onNodeWithText("立即更新").performClick()

        // Installs not allowed yet: the downloaded package waits for the permission.
        shows("去开启权限")
        val apk = File(app.getExternalFilesDir("update"), "sd-app-1.7.0.apk")
        assertEquals(offered.sizeBytes, apk.length())
        rule.onNodeWithText("去开启权限").performClick()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("去开启权限").performClick()
        val install = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("content://cn.brilarel.sd.fileprovider/update/sd-app-1.7.0.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun laterSnoozesThisVersionOnlyAndAForcedUpdateOffersNoLater() {
        open()
        rule.onNodeWithText("稍后再说").performClick()
        assertNull(update)
        assertTrue(AppUpdate.isSnoozed(app, offered.versionCode))
        assertFalse(AppUpdate.isSnoozed(app, offered.versionCode + 1))

        update = offered.copy(versionCode = offered.versionCode + 1, force = true)
        shows("此版本为必须更新，完成安装后才能继续使用")
        assertTrue(rule.onAllNodesWithText("稍后再说").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aFailedDownloadOffersRedownload() {
        update = offered.copy(url = offered.url.replace("1.7.0", "1.6.0"))
        open()
        rule.onNodeWithText("立即更新").performClick()
        shows("下载失败（404）")

        update = offered
        rule.onNodeWithText("重新下载").performClick()
        shows("已下载完成，需允许「安装未知应用」后继续")
        assertEquals(offered.sizeBytes, File(app.getExternalFilesDir("update"), "sd-app-1.7.0.apk").length())
    }
}
