/*
 * Exercises Auth, CatalogRepo and SdApplication's start-up reports against Stand.server, with
 * every test beginning logged out. Sign-in goes through LoginActivity's WebView client: the
 * activity loads the authorize URL, the server's redirect is fetched directly and handed back to
 * shouldOverrideUrlLoading, and the activity must then finish. Process restarts are imitated by
 * nulling the private static fields of the Auth and CatalogRepo objects through reflection,
 * including the MutableState behind their delegated properties, and then calling init again, so
 * the objects reload from SecureStore or the file cache.
 */
package cn.brilarel.sd

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import cn.brilarel.sd.data.ApiException
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.data.SecureStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Login, session upkeep, catalog and the start-up reports, each through the stand-in server. */
@RunWith(AndroidJUnit4::class)
class StartJobsTest {
    private val app: SdApplication = ApplicationProvider.getApplicationContext()

    /**
     * Logging out in the constructor keeps a session left by an earlier test class out of these
     * checks.
     */
    init { Stand.server; Stand.logout() }

    private fun loginActivityCallback(redirect: (String) -> String) {
        val intent = Auth.buildAuthorizeIntent()
        val url = intent.getStringExtra(LoginActivity.EXTRA_URL)!!
        val activity = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        // Runs the queued main-looper work so the activity has created its WebView and loaded the
        // URL before the lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val web = Stand.webView(activity.window.decorView)!!
        assertEquals(url, shadowOf(web).lastLoadedUrl)
        // redirect lets a test alter the callback before the client sees it. A true result means
        // the client took over the navigation instead of letting the WebView load it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, Stand.webRequest(redirect(Stand.authorizeRedirect(url)))))
        // The activity finishes only after work done off the main thread, so the looper is idled
        // inside the poll.
        assertTrue(Stand.eventually { shadowOf(android.os.Looper.getMainLooper()).idle(); activity.isFinishing })
    }

    @Test
    fun loginThroughTheSignInPageLoadsTheProfile() {
        loginActivityCallback { it }
        assertTrue(Auth.isLoggedIn())
        assertEquals("u-demo", Auth.profile!!.sub)
        assertTrue(Auth.profile!!.wallet.balanceCents > 0)
    }

    @Test
    fun aCallbackWhoseStateDoesNotMatchIsRefused() {
        // Only the state value changes and the code stays valid, so the refusal can only come from
        // the state check.
        loginActivityCallback { it.replace(Regex("state=[^&]+"), "state=forged") }
        assertFalse(Auth.isLoggedIn())
        assertEquals(null, Auth.profile)
    }

    @Test
    fun tokenIsRefreshedNearExpiryAndA401LogsOut() = runBlocking {
        Stand.server.accessTtlSeconds = 30
        // A 30-second lifetime makes the next call see the token as near expiry. The finally
        // restores 900 so later logins get the usual lifetime.
        try { Stand.login() } finally { Stand.server.accessTtlSeconds = 900 }
        val first = Auth.accessToken()
        assertEquals("u-demo", Auth.get("/api/v1/me").getString("sub"))
        // The get call above refreshed the token, so the current token differs from the one taken
        // before it.
        assertFalse(first == Auth.accessToken())

        Stand.server.revokeAll()
        // Once the server revokes every token, the request fails with status 401 as an
        // ApiException, and Auth drops the session, as the next two asserts show.
        try { Auth.get("/api/v1/me"); fail() } catch (e: ApiException) { assertEquals(401, e.status) }
        assertFalse(Auth.isLoggedIn())
        assertNull(Auth.accessToken())
    }

    /** A new process for the session: Auth starts logged out and reads the stored tokens again. */
    @Suppress("UNCHECKED_CAST")
    private fun newAuthProcess() {
        // The object's properties are static fields, hence set with a null receiver.
        for (f in listOf("appContext", "tokens")) Auth::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
        (Auth::class.java.getDeclaredField("loggedIn\$delegate").apply { isAccessible = true }
            .get(null) as androidx.compose.runtime.MutableState<Boolean>).value = false
        Auth.init(app)
    }

    @Test
    fun aRestartAfterTheAccessTokenExpiredKeepsTheSessionThroughTheStoredRefreshToken() = runBlocking {
        newAuthProcess()
        Stand.login()
        // A value of 1 marks the stored access token as long expired, so only the stored refresh
        // token can keep the session after the restart.
        SecureStore.put(app, "expires_at", "1")   // the stored access token has expired by the next start
        newAuthProcess()
        assertTrue(Auth.isLoggedIn())
        assertEquals("u-demo", Auth.get("/api/v1/me").getString("sub"))
    }

    /** A new process for the catalog: the repository starts empty and reads its file cache. */
    @Suppress("UNCHECKED_CAST")
    private fun newCatalogProcess() {
        // A static field of the object, cleared with a null receiver as in newAuthProcess.
        CatalogRepo::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(null, null)
        (CatalogRepo::class.java.getDeclaredField("catalog\$delegate").apply { isAccessible = true }
            .get(null) as androidx.compose.runtime.MutableState<Any?>).value = null
        CatalogRepo.init(app)
    }

    @Test
    fun catalogLoadsFromTheServerThenFromItsFileCache() = runBlocking {
        newCatalogProcess()
        assertNull(CatalogRepo.catalog)
        CatalogRepo.load()
        val fromServer = CatalogRepo.catalog!!
        assertTrue(fromServer.products.any { it.entryUrl.contains("/appload/") })
        // load also writes the catalog to catalog.json in filesDir, which the next init reads
        // back.
        assertTrue(File(app.filesDir, "catalog.json").exists())
        newCatalogProcess()
        // The restarted repository has a catalog without any load call, so it came from the file,
        // and the comparison shows the file copy matches the server copy.
        assertEquals(fromServer, CatalogRepo.catalog)
    }

    @Test
    fun bootBeaconAndCrashReportsReachTheServer() {
        val boots = Stand.server.boots.size
        BootTrace.writeCrash(app, "stage=2\njava.lang.IllegalStateException: left over")
        // Calling onCreate again plays the next start on the same application object.
        app.onCreate() // the next start: beacon, then the unsent crash is sent
        // The reports go out in the background, hence the polling. Comparing with the count taken
        // above ignores beacons from earlier starts.
        assertTrue(Stand.eventually { Stand.server.boots.size > boots })
        assertTrue(Stand.eventually { Stand.server.crashes.any { it.getString("stack").contains("left over") } })
        assertTrue(Stand.eventually { BootTrace.crashAlreadySent(app) })

        val t = Thread { throw IllegalStateException("crash-in-a-worker") }
        // An uncaught exception on another thread reaches the app's default handler. As the
        // asserts show, that handler reports the crash to the server, stores it and starts
        // CrashActivity with the trace, all done by the time join returns, so no polling is
        // needed.
        t.start(); t.join()
        assertTrue(Stand.server.crashes.any { it.getString("stack").contains("crash-in-a-worker") })
        assertTrue(BootTrace.readCrash(app)!!.contains("crash-in-a-worker"))
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(CrashActivity::class.java.name, shown.component!!.className)
        assertTrue(shown.getStringExtra(CrashActivity.EXTRA_TRACE)!!.contains("crash-in-a-worker"))
    }
}
