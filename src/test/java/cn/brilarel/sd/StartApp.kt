package cn.brilarel.sd

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command, `mvn -q test -Dtest=StartApp`; not part of the test run (surefire's
 * default includes do not name it). It starts the stand-in server on 127.0.0.1, points the app at it,
 * launches MainActivity under Robolectric, waits past the splash, prints the texts on the screen and
 * saves a screenshot as target/start.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp")
class StartApp {
    init { println("stand-in server: ${Stand.server.base}") }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(n: SemanticsNode): List<String> =
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)

    @Test
    fun start() {
        rule.started()
        rule.waitForIdle()
        println(texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
        File("target/start.png").outputStream().use { rule.activity.screenshot().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/start.png")
    }
}
