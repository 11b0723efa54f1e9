package com.solmedex.app

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LanguageTest : AppTest() {
    private fun icon(description: String) = compose.onNodeWithContentDescription(description).performClick()

    private fun webViews(view: View = compose.activity.window.decorView): List<WebView> =
        if (view is WebView) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    private fun get(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    // English chosen on the preferences page turns the interface at once and after a restart;
    // a zh-CN server message comes back in English.
    @Test fun switchesLanguageAndTranslatesServerMessages() {
        signIn()
        icon("聊天记录"); click("个性化"); click("界面语言"); click("English")
        waitFor("Personalization")
        assertFalse(has("界面语言") || has("气泡颜色"))
        compose.activityRule.scenario.recreate()
        waitFor("Chat font size")
        icon("Back"); click("Account")
        waitFor("Redeem")
        fields()[0].performTextReplacement("ABC-123")
        button("Redeem").performClick()
        waitFor("The activation code is invalid or already used")
    }

    // Under Robolectric the reply stays plain text; a measured height past the inline limit
    // offers the full text; the client serves only the render page and opens links outside it.
    @Test fun showsReplyAsTextAndOffersFullText() {
        signIn()
        ready()
        fields()[0].performTextReplacement("你好")
        icon("发送")
        compose.waitUntil(15_000) { compose.onAllNodesWithContentDescription("重新生成").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(has("倒过来读是「好你」", substring = true))
        val web = webViews().single()
        // Robolectric's WebView keeps a zero frame; it is given the width the device would lay out.
        web.right = 360
        val bridge = shadowOf(web).getJavascriptInterface("SolmeDex") as RenderBridge
        bridge.height(16_000.0, 360.0)
        compose.waitForIdle()
        assertFalse(has("查看全文"))
        bridge.height(17_000.0, 360.0)
        waitFor("查看全文")
        click("查看全文")
        waitFor("收起")
        val client = shadowOf(web).webViewClient
        assertArrayEquals(File("src/main/assets/render/message.html").readBytes(),
            client.shouldInterceptRequest(web, get("https://solmedex.invalid/render/message.html"))!!.data.readBytes())
        for (url in listOf("https://example.com/a.js", "https://solmedex.invalid/render/other.html"))
            assertEquals(0, client.shouldInterceptRequest(web, get(url))!!.data.readBytes().size)
        // A tapped web link opens in another app and the view stays on the reply; other schemes open nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://example.com/a")))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(compose.activity).nextStartedActivity.data)
        assertTrue(client.shouldOverrideUrlLoading(web, get("intent://example.com/a")))
        assertNull(shadowOf(compose.activity).nextStartedActivity)
    }

    // Words: the column follows the language, templates carry their number, slots are filled,
    // and an unknown key or zh-CN stays as it is.
    @Test fun wordsPickColumnsTemplatesAndSlots() {
        Words.language = "zh-TW"
        assertEquals("重試", tr("重试"))
        assertEquals("服務公告", Words.content("服务公告"))
        Words.language = "en"
        assertEquals("Retry", tr("重试"))
        assertEquals("Upstream service returned HTTP 502. Check the model, permissions and credits.",
            Words.content("上游服务返回 HTTP 502，请检查模型、权限及服务额度"))
        assertEquals("Image generation needs 1,200 credits reserved; your balance is too low",
            Words.content("生图预计需预留 1,200 额度，当前余额不足"))
        assertEquals("Input 3 × 1.25 · Output 4 × 10 · Charged 5",
            tr("输入 {0} × {1} · 输出 {2} × {3} · 扣除 {4}", 3, 1.25, 4, 10, 5))
        assertEquals("Reasoning · %.1f s", tr("推理摘要 · %.1f 秒"))
        assertEquals("没有这条 7", tr("没有这条 {0}", 7))
        assertEquals("上游服务返回 HTTP 五百", Words.content("上游服务返回 HTTP 五百"))
        Words.language = "zh-CN"
        assertEquals("5 秒后重发", tr("{0} 秒后重发", 5))
        assertEquals("邮箱或密码错误", Words.content("邮箱或密码错误"))
    }
}
