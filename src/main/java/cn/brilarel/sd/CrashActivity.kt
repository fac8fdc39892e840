/*
 * Shows a stack trace passed in the Intent under EXTRA_TRACE, with the whole view tree built in
 * code. The trace area takes up the free height and scrolls by itself. The copy button puts the
 * same trace text on the clipboard, and exit just finishes this activity.
 */
package cn.brilarel.sd

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

/**
 * 启动出错时展示堆栈的最小化错误页。
 *
 * 根 View 是纯代码搭建的 LinearLayout，不用 Compose。
 */
class CrashActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the extra is missing, placeholder text is shown so the screen never comes up empty.
        val trace = intent.getStringExtra(EXTRA_TRACE) ?: "（没有堆栈信息）"
        // Converts 16dp to pixels by screen density. For example, density 2.75 gives 44px, and the
        // top padding is doubled to 88px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad * 2, pad, pad)
            setBackgroundColor(Color.WHITE)
        }
        root.addView(
            TextView(this).apply {
                text = "启动时发生错误"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
                setTextColor(Color.parseColor("#D93025"))
            }
        )
        root.addView(
            TextView(this).apply {
                text = "把这一屏截图发给技术支持即可。错误信息已经自动上报过一次。"
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setTextColor(Color.parseColor("#444444"))
                setPadding(0, pad / 2, 0, pad / 2)
            }
        )
        // A height of 0 with weight 1 makes the trace view fill whatever height the other views
        // leave. This keeps both buttons on screen even when the trace is long.
        root.addView(
            TextView(this).apply {
                text = trace
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f)
                setTextColor(Color.parseColor("#222222"))
                // With no ScrollView parent, this movement method is what lets the long trace
                // scroll inside its TextView.
                movementMethod = ScrollingMovementMethod()
                setTextIsSelectable(true)
            },
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            ),
        )
        root.addView(
            Button(this).apply {
                text = "复制错误信息"
                setOnClickListener {
                    // Any failure in the clipboard lookup, the cast or the toast is dropped
                    // silently, so the copy button cannot crash the error page itself.
                    runCatching {
                        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                        cm.setPrimaryClip(ClipData.newPlainText("crash", trace))
                        Toast.makeText(this@CrashActivity, "已复制", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
        root.addView(
            Button(this).apply {
                text = "退出"
                setOnClickListener { finish() }
            }
        )
        setContentView(root)
    }

    companion object {
        /**
         * This is the extra key that whoever starts this activity must use for the trace text.
         */
        const val EXTRA_TRACE = "trace"
    }
}
