package com.solmedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The start example (not part of the test run): the host starts the backend stand-in and the key
 * store stand-in, points the hosted address at it, and launches MainActivity under Robolectric;
 * then it writes a screenshot and the texts on screen to target/start.png and target/start.txt.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {
    @Test fun start() {
        compose.waitForIdle()
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File("target/start.txt").writeText(shown.joinToString("\n", postfix = "\n"))
        println("Backend stand-in at ${backend.url}; screen texts:\n" + shown.joinToString("\n"))
    }
}
