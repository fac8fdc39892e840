/*
 * Reads a URL from the intent and shows LoginScreen for it. The code and state reported by the
 * screen go to Auth.completeLogin on the lifecycle coroutine scope. The activity finishes when the
 * URL is missing, when the screen asks to close, and after the exchange ends.
 */
package cn.brilarel.sd

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.ui.theme.SdTheme
import kotlinx.coroutines.launch

/** Hosts the login screen for the given URL; finishes once the returned code has been exchanged. */
class LoginActivity : ComponentActivity() {
    companion object {
        const val EXTRA_URL = "extra_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val url = intent.getStringExtra(EXTRA_URL)
        // A null or blank URL finishes the activity before any content is set.
        if (url.isNullOrBlank()) {
            finish()
            return
        }
        setContent {
            SdTheme {
                LoginScreen(
                    url,
                    { finish() },
                    { code, state -> exchange(code, state) },
                )
            }
        }
    }

    private fun exchange(code: String, state: String?) {
        // runCatching stops an exception thrown by the exchange from escaping the coroutine. The
        // activity finishes the same way on success and on failure.
        lifecycleScope.launch {
            runCatching { Auth.completeLogin(code, state) }
                .onSuccess { finish() }
                .onFailure { finish() }
        }
    }
}
