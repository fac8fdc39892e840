/*
 * Holds one app-wide login session for an OAuth2 authorization-code flow with PKCE, kept in
 * SecureStore and shown to Compose through observable state. init restores saved tokens once.
 * buildAuthorizeIntent creates the verifier and state and opens LoginActivity, then completeLogin
 * checks the returned state, exchanges the code through persist and loads the profile. Every
 * authenticated call goes through ensureToken, which refreshes within a minute of expiry and logs
 * out when there is no refresh token or the refresh fails.
 */
package cn.brilarel.sd.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cn.brilarel.sd.BuildConfig
import cn.brilarel.sd.LoginActivity
import java.security.MessageDigest
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 鉴权：OAuth2 + PKCE（公共客户端，无 client_secret）。
 *   - 授权：LoginActivity 打开 /oauth/authorize
 *   - 换码：authorization_code + PKCE verifier 调 /oauth/token
 *   - 续期：refresh_token
 * 令牌存储于 [SecureStore]；临近过期自动刷新；无 refresh 或刷新失败则登出。
 */
object Auth {
    private const val KEY_ACCESS = "access_token"
    private const val KEY_REFRESH = "refresh_token"
    private const val KEY_EXP = "expires_at"

    /**
     * expiresAt is an absolute wall-clock time in milliseconds set by persist; refresh is null
     * when no refresh token was ever issued or kept.
     */
    data class Tokens(val access: String, val refresh: String?, val expiresAt: Long)

    /** PKCE + OAuth 状态：code_verifier 保留到回调换码；state 用于 CSRF 校验 */
    private class PendingAuth(val verifier: String, val state: String)

    private var tokens: Tokens? = null
    private var appContext: Context? = null
    /**
     * Held only in memory, so if the process restarts between building the intent and the
     * callback, completeLogin fails with no_pending_auth.
     */
    private var pending: PendingAuth? = null

    /**
     * Compose state, so UI reading these recomposes on change; only Auth can set the first three,
     * while lastError can also be cleared from outside.
     */
    var profile by mutableStateOf<Profile?>(null)
        private set
    var loggedIn by mutableStateOf(false)
        private set
    fun isLoggedIn(): Boolean = loggedIn
    var busy by mutableStateOf(false)
        private set
    var lastError by mutableStateOf<String?>(null)

    /** 从 SecureStore 恢复登录态（仅首次调用生效） */
    fun init(ctx: Context) {
        // Later calls are no-ops, even with a different context.
        if (appContext != null) return
        appContext = ctx.applicationContext
        val access = SecureStore.get(appContext!!, KEY_ACCESS)
        val exp = SecureStore.get(appContext!!, KEY_EXP)?.toLongOrNull() ?: 0L
        val refresh = SecureStore.get(appContext!!, KEY_REFRESH)
        // A stored token that has already expired is kept only with a stored refresh token, which
        // ensureToken then uses; a missing expiry reads as 0 and counts as expired.
        if (!access.isNullOrBlank() && (exp > System.currentTimeMillis() || !refresh.isNullOrBlank())) {
            tokens = Tokens(access, refresh, exp); loggedIn = true
        }
    }

    /** 同步给 UI 用的 token；其他地方通过 get/post 走网络 */
    fun accessToken(): String? = tokens?.access

    // ── PKCE ───────────────────────────────────────────────────────────────
    private fun b64url(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)

    // ── 登录：OAuth2 授权码 + PKCE ──────────────────────────────────────────

    /** 生成 PKCE 参数与授权 URL，返回打开 LoginActivity 的 Intent。
     *  用法：val intent = Auth.buildAuthorizeIntent(); startActivity(intent)
     */
    fun buildAuthorizeIntent(): Intent {
        // 32 random bytes give a 43-character unpadded base64url verifier, the minimum length PKCE
        // allows.
        val verifier = ByteArray(32).also { SecureRandom().nextBytes(it) }.let(::b64url)
        // The S256 challenge is base64url(SHA-256(ASCII verifier)); the server recomputes it from
        // the verifier sent at token exchange.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII)).let(::b64url)
        val state = ByteArray(16).also { SecureRandom().nextBytes(it) }.let(::b64url)
        // Replaces any earlier attempt, so only the callback from the most recent intent passes
        // the state check.
        pending = PendingAuth(verifier, state)
        val authUrl = Uri.parse("${Api.base}/oauth/authorize").buildUpon()
            .appendQueryParameter("client_id", "sd-android")
            .appendQueryParameter("redirect_uri", BuildConfig.OAUTH_REDIRECT)
            .appendQueryParameter("response_type", "code")
            .appendQueryParameter("scope", BuildConfig.OAUTH_SCOPE)
            .appendQueryParameter("state", state)
            .appendQueryParameter("code_challenge", challenge)
            .appendQueryParameter("code_challenge_method", "S256")
            .build().toString()
        // Uses the context stored by init, so init must run before this.
        return Intent(appContext, LoginActivity::class.java).apply {
            putExtra("extra_url", authUrl)
        }
    }

    /** 用授权回调的 code 换取 token，并加载资料 */
    suspend fun completeLogin(code: String, state: String?) = withContext(Dispatchers.IO) {
        // These checks run before busy is set, so their failures leave busy and lastError
        // untouched.
        val p = pending ?: throw ApiException(0, "no_pending_auth", "登录会话已失效，请重试")
        if (state.isNullOrBlank() || state != p.state) {
            throw ApiException(0, "state_mismatch", "登录状态校验失败，请重试")
        }
        busy = true; lastError = null
        try {
            // redirect_uri and client_id must equal the values sent in the authorize URL.
            val obj = Api.postForm("/oauth/token", mapOf(
                "grant_type" to "authorization_code",
                "code" to code,
                "redirect_uri" to BuildConfig.OAUTH_REDIRECT,
                "client_id" to "sd-android",
                "code_verifier" to p.verifier,
            ))
            persist(obj)
            // Cleared only after tokens are stored, so a failed exchange leaves the pending
            // attempt in place.
            pending = null
            loggedIn = true
            // A profile failure here still reaches the catch below, so lastError is set and the
            // call throws even though the user is already logged in.
            loadProfileInternal()
        } catch (e: Exception) {
            lastError = e.message ?: "登录失败"; throw e
        } finally { busy = false }
    }

    private fun persist(res: JSONObject) {
        val access = res.optString("access_token")
        val refresh = res.optString("refresh_token").ifBlank { null }
        // Defaults to 900 s; for example, expires_in 3600 gives now + 3,600,000 ms.
        val expiresIn = res.optLong("expires_in", 900L)
        val expAt = System.currentTimeMillis() + expiresIn * 1000
        // When the response has no refresh token, the previous one is kept.
        tokens = Tokens(access, refresh ?: tokens?.refresh, expAt)
        // Without init, the tokens live only in memory.
        val ctx = appContext ?: return
        SecureStore.put(ctx, KEY_ACCESS, access)
        SecureStore.put(ctx, KEY_EXP, expAt.toString())
        if (refresh != null) SecureStore.put(ctx, KEY_REFRESH, refresh)
    }

    fun logout() {
        appContext?.let { SecureStore.clear(it) }
        tokens = null; profile = null; pending = null; loggedIn = false; lastError = null
    }

    // ── token 维护 ──────────────────────────────────────────────────────────
    /** 当前可用 access_token；即将过期时调 refresh 续期 */
    suspend fun ensureToken(): String? = withContext(Dispatchers.IO) {
        val t = tokens ?: return@withContext null
        // A token with more than 60 s left is returned as is; with 45 s left, the code falls
        // through to a refresh.
        if (t.expiresAt - System.currentTimeMillis() > 60_000) return@withContext t.access
        val refresh = t.refresh ?: run { logout(); return@withContext null }
        // Any failure of the refresh, network errors included, ends the session and returns null.
        try {
            val obj = Api.postForm("/oauth/token", mapOf(
                "grant_type" to "refresh_token",
                "refresh_token" to refresh,
                "client_id" to "sd-android",
            ))
            persist(obj)
            tokens?.access
        } catch (e: Exception) { logout(); null }
    }

    private suspend fun loadProfileInternal() {
        // With no usable token, it returns silently and leaves profile unchanged.
        val tok = ensureToken() ?: return
        profile = Parse.profile(Api.getJson("/api/v1/me", tok))
    }

    /** 强制刷新 /me；401 时登出 */
    suspend fun refreshProfile() = withContext(Dispatchers.IO) {
        if (!isLoggedIn()) return@withContext
        // Failures other than a 401 ApiException are swallowed, and the previous profile stays.
        runCatching { loadProfileInternal() }
            .onFailure { if (it is ApiException && it.status == 401) logout() }
    }

    // ── 业务接口 ─────────────────────────────────────────────────────────────
    suspend fun get(path: String): JSONObject = withContext(Dispatchers.IO) {
        // A missing token is reported as a 401 not_authenticated, the same status a server
        // rejection gives.
        val tok = ensureToken() ?: throw ApiException(401, "not_authenticated", "请先登录")
        try { Api.getJson(path, tok) }
        catch (e: ApiException) { if (e.status == 401) logout(); throw e }
    }

    suspend fun post(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val tok = ensureToken() ?: throw ApiException(401, "not_authenticated", "请先登录")
        try { Api.postJson(path, body, tok) }
        catch (e: ApiException) { if (e.status == 401) logout(); throw e }
    }

    // webTicketUrl：换取免登链接
    suspend fun webTicketUrl(returnPath: String?): String = withContext(Dispatchers.IO) {
        val tok = ensureToken() ?: throw ApiException(401, "not_authenticated", "请先登录")
        val body = JSONObject().put("return", returnPath)
        // Unlike get and post, a 401 here is rethrown without logging out.
        val obj = Api.postJson("/api/v1/auth/web-ticket", body, tok)
        val url = obj.optString("loginUrl")
        // optString yields an empty string when loginUrl is absent, which lands here.
        if (url.isBlank()) throw ApiException(0, "no_login_url", "无法生成免登地址，请重试")
        url
    }

    /** 提交实名认证 */
    suspend fun submitRealname(kind: String?, name: String?, idNo: String?, creditCode: String?, legalName: String?) = withContext(Dispatchers.IO) {
        val tok = ensureToken() ?: throw ApiException(401, "not_authenticated", "请先登录")
        // idNo, creditCode and legalName are added only when they are non-blank; kind and name are
        // always passed to put.
        val body = JSONObject().put("kind", kind).put("name", name).apply {
            if (!idNo.isNullOrBlank()) put("idNo", idNo)
            if (!creditCode.isNullOrBlank()) put("creditCode", creditCode)
            if (!legalName.isNullOrBlank()) put("legalName", legalName)
        }
        try { Api.postJson("/api/v1/realname", body, tok) }
        catch (e: ApiException) { if (e.status == 401) logout(); throw e }
    }
}
