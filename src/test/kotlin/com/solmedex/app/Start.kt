package com.solmedex.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start example (not part of the test run): the host starts the backend stand-in and the key
 * store stand-in, points the hosted address at it, and launches MainActivity under Robolectric;
 * then it writes a screenshot and the texts on screen to target/start.png and target/start.txt.
 */
@RunWith(StartRunner::class)
class Start : AppTest() {
    @Test fun start() {
        compose.waitForIdle()
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } else println("Robolectric has no native graphics for this machine: no screenshot, only target/start.txt")
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        val shown = texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        File("target/start.txt").writeText(shown.joinToString("\n", postfix = "\n"))
        println("Backend stand-in at ${backend.url}; screen texts:\n" + shown.joinToString("\n"))
    }
}

/** Robolectric with native graphics where it ships them (Linux x86-64, macOS), which the screenshot needs. */
class StartRunner(test: Class<*>) : RobolectricTestRunner(test.also {
    if (System.getProperty("os.arch") in setOf("amd64", "x86_64") || System.getProperty("os.name").startsWith("Mac")) {
        System.setProperty("robolectric.graphicsMode", "NATIVE")
    }
})
