package com.solmedex.app

import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Renders the message page in headless Chromium with a stand-in SolmeDex bridge and checks the dumped DOM. */
class MessagePageTest {
    /**
     * One reply holds every Markdown construct the page is checked for, plus a script tag, an img
     * with onerror and a javascript: link, so a single render tests both formatting and escaping.
     */
    private val reply = listOf(
        "# Title", "## Section", "Some **bold**, *italic* and `inline` text.",
        "See [docs](https://example.com/docs) and https://example.org/x.", "",
        "- one", "- two", "", "1. first", "2. second", "", "> quoted", "",
        "```kotlin", "val a = 1 < 2", "```",
        "<script>alert(1)</script> <img src=x onerror=alert(2)> [bad](javascript:alert(3))"
    ).joinToString("\n")

    // A JavaScript string literal. '<' is written as \u003c so the reply cannot end the script element.
    private fun js(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("<", "\\u003c") + "\""

    @Test
    fun rendersEscapesAndReportsHeight() {
        val chromium = File("/usr/bin/chromium")
        // The test fails rather than skips when Chromium is not at this path.
        assertTrue("needs /usr/bin/chromium (Debian package chromium)", chromium.canExecute())
        val page = File("src/main/assets/render/message.html").readText()
        // The bridge stand-in records its calls as attributes on <html>, which --dump-dom shows.
        val bridge = "<script>var d=document.documentElement;window.SolmeDex={" +
            "height:function(h,w){d.setAttribute('data-height',h+','+w)}," +
            "copy:function(t){d.setAttribute('data-copy',t)}};</script>"
        // Renders once without the bridge (must not throw), then dark in English with it.
        val run = "<script>var md=" + js(reply) + ",ok='no',b=window.SolmeDex;window.SolmeDex=undefined;" +
            "try{showMessage(md,false,16,'zh-CN');ok='ok'}catch(e){ok=String(e)}" +
            "window.SolmeDex=b;d.setAttribute('data-nobridge',ok);showMessage(md,true,17,'en');" +
            "var c=document.querySelector('.cb button');d.setAttribute('data-label',c.textContent);c.click();</script>"
        // The directory holds the harness, the dumped DOM and Chromium's --user-data-dir profile,
        // so no run leaves browser state for the next; the finally block deletes it.
        val dir = Files.createTempDirectory("message-page").toFile()
        try {
            val harness = File(dir, "harness.html")
            // The driver goes just before </body>, after the page's own markup and scripts, so the
            // showMessage it calls is already defined.
            harness.writeText(page.replaceFirst("<head>", "<head>$bridge").replaceFirst("</body>", "$run</body>"))
            val out = File(dir, "dom.html")
            // --dump-dom writes the DOM to stdout, which goes to dom.html; stderr is dropped.
            val process = ProcessBuilder(
                chromium.path, "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--user-data-dir=" + File(dir, "profile").path, "--window-size=600,800",
                "--dump-dom", "file://" + harness.absolutePath
            ).redirectOutput(out).redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val finished = process.waitFor(60, TimeUnit.SECONDS)
            // On timeout, child processes are killed before the parent so none are left running.
            if (!finished) { process.descendants().forEach { it.destroyForcibly() }; process.destroyForcibly() }
            // A script run from the reply (alert in an onerror handler) leaves a dialog open and blocks the dump.
            assertTrue("chromium did not finish within 60 s", finished)
            val dom = out.readText()

            // data-copy is matched only up to "val a = 1 ", so the check does not depend on how
            // '<' is escaped inside an attribute; data-label "Copy" shows the button text follows
            // the second, English render.
            listOf(
                "<h1>Title</h1>", "<h2>Section</h2>", "<strong>bold</strong>", "<em>italic</em>",
                "<code>inline</code>", "<ul><li>one</li><li>two</li></ul>", "<ol><li>first</li><li>second</li></ol>",
                "<blockquote><p>quoted</p></blockquote>", "<a href=\"https://example.com/docs\"",
                "<a href=\"https://example.org/x\"", "<pre><code class=\"language-kotlin\">val a = 1 &lt; 2</code></pre>",
                "&lt;script&gt;alert(1)&lt;/script&gt;", "&lt;img src=x onerror=alert(2)&gt;",
                "lang=\"en\"", "class=\"dark\"", "data-nobridge=\"ok\"", "data-label=\"Copy\"", "data-copy=\"val a = 1 "
            ).forEach { assertTrue("missing $it", dom.contains(it)) }
            // Any "<img" at all fails, because the image in the reply must come out only as
            // escaped text.
            listOf("<img", "<script>alert", "href=\"javascript").forEach { assertFalse("unescaped $it", dom.contains(it)) }

            // setAttribute overwrites, so the attribute holds the values of the last height call
            // only.
            val height = Regex("data-height=\"([0-9.]+),([0-9.]+)\"").find(dom)
            assertNotNull("no height reported", height)
            assertTrue("height", height!!.groupValues[1].toDouble() > 0)
            // The reported width must equal the 600 of --window-size exactly, with a tolerance of
            // 0.0.
            assertEquals("viewport width", 600.0, height.groupValues[2].toDouble(), 0.0)
        } finally {
            dir.deleteRecursively()
        }
    }
}
