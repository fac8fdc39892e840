/*
 * Guards startup against launches that die before their first frame. onCreate reads the boot stage
 * and crash text left by the previous run through BootTrace, and if either shows a failure it
 * clears both and shows a plain View-based recovery page instead of the Compose UI. Otherwise it
 * marks stages 3 and 4 around setContent, and a one-shot pre-draw listener marks stage 5 and
 * clears the boot trace. An exception during setup is saved as crash text and shown on the same
 * recovery page.
 */
package cn.brilarel.sd

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.EdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.brilarel.sd.data.Auth
import cn.brilarel.sd.data.CatalogRepo
import cn.brilarel.sd.ui.screens.LaunchSplash
import cn.brilarel.sd.ui.theme.SdTheme
import java.io.PrintWriter
import java.io.StringWriter

class MainActivity : ComponentActivity() {

    /**
     * Nullable because it is assigned only inside the try block; if setup fails first, the login
     * callback's safe call does nothing.
     */
    private var loginLauncher: ActivityResultLauncher<Intent>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stages 1 to 4 count as an interrupted launch, for example 4 means content was set but no
        // frame drew; any other stage value passes this check unless crash text exists.
        val previousStage = BootTrace.previousStage()
        val previousCrash = BootTrace.previousCrash()
        if ((previousStage in 1..4) || previousCrash != null) {
            // The previous launch did not reach its first frame or crashed: show the recovery page instead.
            BootTrace.clearBoot(this)
            // Both records are cleared before the recovery page shows, so the reopen button starts
            // a clean launch instead of returning here.
            BootTrace.clearCrash(this)
            showRecovery(previousStage, previousCrash)
            return
        }

        // Stage 3: activity created, content not yet set.
        BootTrace.mark(this, 3)

        // Catches any Throwable, errors included, so a setup failure still ends on a visible page.
        try {
            EdgeToEdge.enable(this)

            // Registered during onCreate, before the activity starts, which
            // registerForActivityResult requires; the callback ignores the login result.
            loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

            setContent {
                SdTheme {
                    // rememberSaveable keeps the flag across configuration changes, so a rotation
                    // does not replay the splash.
                    var splashShown by rememberSaveable { mutableStateOf(false) }

                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        SdApp(
                            onLogin = {
                                loginLauncher?.launch(Auth.buildAuthorizeIntent())
                            },
                        )
                        // The splash draws above the app until it reports completion.
                        if (!splashShown) {
                            LaunchSplash(
                                hasData = CatalogRepo.catalog != null,
                                version = "1.6.19",
                                onFirstFrame = { splashShown = true },
                            )
                        }
                    }
                }
            }
            // Stage 4: content set; stage 5 is marked once the first frame is about to draw.
            BootTrace.mark(this, 4)
            // Called after stage 4 is marked, so the listener's stage 5 always follows it.
            clearTraceOnFirstFrame()
        } catch (throwable: Throwable) {
            showBootFailure(throwable)
        }
    }

    private fun clearTraceOnFirstFrame() {
        val decorView = window.decorView
        val observer = decorView.viewTreeObserver
        // onPreDraw runs just before the first frame is drawn, which is the point where the launch
        // counts as successful.
        observer.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // Removing itself makes the marks run once; runCatching absorbs the
                // IllegalStateException thrown when the captured observer is no longer alive.
                runCatching { observer.removeOnPreDrawListener(this) }
                BootTrace.mark(this@MainActivity, 5)
                BootTrace.clearBoot(this@MainActivity)
                // Returning true lets the pending frame draw.
                return true
            }
        })
    }

    private fun showRecovery(stage: Int, previousCrash: String?) {
        // Any stage outside 1..4 becomes 0, which drops the stage line, for example when only
        // crash text triggered recovery.
        val safeStage = stage.takeIf { it in 1..4 } ?: 0
        val detail = buildString {
            append("version=1.6.19(54)\n")
            append("android=API")
            append(Build.VERSION.SDK_INT)
            append("\n")
            append("model=")
            append(Build.MODEL.orEmpty())
            append('\n')
            if (safeStage > 0) {
                append("stage=")
                append(safeStage)
                append(' ')
                append(BootTrace.stageName(safeStage))
                append('\n')
            }
            append("\n")
            // With no stored crash text, a fixed note says no Java exception was caught and the
            // process was ended by the system or native code.
            append(previousCrash ?: "没有捕获到 Java 异常：进程被系统或底层直接终止。")
        }
        renderRecoveryPage(detail, showWebFallback = true)
    }

    private fun showBootFailure(throwable: Throwable) {
        // Prints the full stack trace into a string, falling back to toString() if printing fails.
        val detail = runCatching {
            StringWriter().also { writer ->
                throwable.printStackTrace(PrintWriter(writer))
            }.toString()
        }.getOrElse { throwable.toString() }
        // Stored so the next onCreate also sees this failure; reopening shows recovery once more,
        // which then clears it.
        BootTrace.writeCrash(this, detail)
        renderRecoveryPage(
            detail = "version=1.6.19(54)\n\n$detail",
            showWebFallback = true,
        )
    }

    private fun renderRecoveryPage(detail: String, showWebFallback: Boolean) {
        val density = resources.displayMetrics.density
        // Converts dp to pixels with truncation, for example dp(5) at density 2.75 gives 13.
        fun dp(value: Int): Int = (value * density).toInt()

        val title = TextView(this).apply {
            text = "刚才没能打开"
            textSize = 20f
            setTextColor(0xFF14171A.toInt())
        }

        val message = TextView(this).apply {
            text = "我们已经记录了这次故障。你可以重新打开试试，或者先用网页版继续。"
            textSize = 14f
            setTextColor(0xFF6B7280.toInt())
            setLineSpacing(dp(5).toFloat(), 1f)
            setPadding(0, dp(10), 0, 0)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(28), dp(96), dp(28), dp(28))
            setBackgroundColor(0xFFFFFFFF.toInt())
            addView(title)
            addView(message)
        }

        val primaryButton = actionRow("重新打开", primary = true) {
            // NEW_TASK with CLEAR_TASK drops this task's activities and starts a fresh
            // MainActivity, so onCreate reruns its boot checks.
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            finish()
        }
        layout.addView(
            primaryButton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).also { it.topMargin = dp(28) },
        )
        // Both callers pass true, so the web button is always added.
        if (showWebFallback) {
            layout.addView(
                actionRow("用网页版打开", primary = false) {
                    startActivity(Intent(this@MainActivity, FallbackWebActivity::class.java))
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).also { it.topMargin = dp(12) },
            )
        }
        layout.addView(
            TextView(this).apply {
                text = "复制诊断信息"
                textSize = 12f
                setTextColor(0xFF9CA3AF.toInt())
                isClickable = true
                setPadding(0, dp(22), 0, 0)
                setOnClickListener {
                    // Clipboard failures are swallowed; the toast only appears if setPrimaryClip
                    // returned normally.
                    runCatching {
                        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager)
                            .setPrimaryClip(ClipData.newPlainText("crash", detail))
                        Toast.makeText(this@MainActivity, "已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            },
        )

        // The detail text is never displayed, only copied; the ScrollView lets the page scroll on
        // short screens.
        setContentView(
            ScrollView(this).apply {
                setBackgroundColor(0xFFFFFFFF.toInt())
                addView(layout)
            },
        )
    }

    /**
     * Builds a button-like TextView: primary is filled with white text, secondary is white with a
     * thin grey border.
     */
    private fun actionRow(label: String, primary: Boolean, action: () -> Unit): TextView {
        val density = resources.displayMetrics.density
        fun dp(value: Int): Int = (value * density).toInt()
        val background = GradientDrawable().apply {
            cornerRadius = 10f * density
            if (primary) {
                setColor(0xFFF4670F.toInt())
            } else {
                setColor(0xFFFFFFFF.toInt())
                // coerceAtLeast(1) keeps the border visible on low densities, for example density
                // 0.75 truncates to 0 and is raised to 1.
                setStroke((1f * density).toInt().coerceAtLeast(1), 0xFFE5E7EB.toInt())
            }
        }
        return TextView(this).apply {
            text = label
            gravity = Gravity.CENTER
            textSize = 15f
            setTextColor(if (primary) 0xFFFFFFFF.toInt() else 0xFF14171A.toInt())
            this.background = background
            isClickable = true
            setPadding(0, dp(14), 0, dp(14))
            setOnClickListener { action() }
        }
    }
}
