/*
 * Shows a URL taken from the launch intent, or DEFAULT_URL when none is given, in a WebView under
 * a header row that holds a title and a button that finishes the activity. onCreate builds the
 * whole view tree in code and stores the WebView in a field. onBackPressed reads that field so
 * that Back steps through the page history before it closes the activity.
 */
package cn.brilarel.sd

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Minimal in-app web page with a header bar and a close button.
 */
class FallbackWebActivity : Activity() {

    companion object {
        const val EXTRA_URL = "url"
        const val DEFAULT_URL = "https://www.webportal.example/"
    }

    /**
     * Null until onCreate assigns it. onBackPressed treats null as having no history.
     */
    private var web: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val startUrl = intent.getStringExtra(EXTRA_URL) ?: DEFAULT_URL
        // 14 dp converted to pixels, truncated. For example, a density of 3.0 gives 42 px of
        // padding on every side of the header.
        val pad = (14 * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.WHITE)
        }
        val header = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(pad, pad, pad, pad)
            gravity = Gravity.CENTER_VERTICAL
            setBackgroundColor(Color.parseColor("#FAFAFA"))
        }
        header.addView(
            TextView(this).apply {
                text = "网页版"
                textSize = 15f
                setTextColor(Color.parseColor("#14171A"))
                // A width of 0 with weight 1 lets the title take all the width the button leaves.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            },
        )
        header.addView(
            Button(this).apply {
                text = "关闭"
                textSize = 13f
                setOnClickListener { finish() }
            },
        )
        root.addView(header)

        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            // Setting a plain WebViewClient keeps link navigation inside this WebView.
            webViewClient = WebViewClient()
            loadUrl(startUrl)
        }
        // A height of 0 with weight 1 makes the WebView fill all the height below the header.
        root.addView(
            web,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        setContentView(root)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val wv = web
        // Back goes to the previous page while there is one. Otherwise it falls through to the
        // default behaviour, which closes the activity.
        if (wv != null && wv.canGoBack()) {
            wv.goBack()
        } else {
            @Suppress("DEPRECATION")
            super.onBackPressed()
        }
    }
}
