/*
 * Guards a JavaScript bridge with a nonce that pages must echo back. rotate issues a fresh random
 * nonce in hex and invalidate clears it. check admits a call only when the token matches and the
 * page URL passes the scheme and host tests.
 */
package cn.brilarel.sd.ui.web

import android.net.Uri
import java.security.SecureRandom

/**
 * JS 桥防护。
 *
 *  - [rotate] 轮换一个 16 字节随机 nonce，以 hex 形式返回。
 *  - [check] 校验：
 *      1. token 非空且**逐串等于**当前 nonce（nonce 空视为未就绪直接拒）；
 *      2. 调用所在页面必须是 https（本地地址 127.0.0.1 / localhost 除外），
 *         且域名在允许列表中。
 */
class BridgeGuard(private val allowedHosts: () -> Set<String>) {

    /**
     * Volatile, so a nonce set by rotate or invalidate on one thread is seen by check on another.
     */
    @Volatile
    private var nonce: String = ""
    private val rng = SecureRandom()

    /** 生成并登记一个新 nonce，返回 hex */
    fun rotate(): String {
        val bytes = ByteArray(16)
        rng.nextBytes(bytes)
        nonce = bytes.joinToString("") { "%02x".format(it) }
        return nonce
    }

    /** 当前 nonce */
    fun current(): String = nonce

    /** 清空 nonce，使持有旧 nonce 的调用失效 */
    fun invalidate() { nonce = "" }

    /** 校验一次 JS 桥调用：nonce 匹配 + 来源页为 https（或本地地址）且域名在允许列表中 */
    fun check(token: String, pageUrl: String?): Boolean {
        val expected = nonce
        if (expected.isEmpty() || token.isEmpty() || token != expected) return false
        val uri = runCatching { Uri.parse(pageUrl ?: "") }.getOrNull() ?: return false
        val host = uri.host ?: return false
        val scheme = uri.scheme ?: return false
        // Local hosts may use plain http, but they must still appear in allowedHosts.
        val isLocal = host == LOCAL_HOST || host == LOCAL_HOST_NAME
        if (scheme != "https" && !isLocal) return false
        return host in allowedHosts()
    }

    private companion object {
        const val LOCAL_HOST = "127.0.0.1"
        const val LOCAL_HOST_NAME = "localhost"
    }
}
