package com.solmedex.app

import android.content.Intent
import androidx.compose.ui.test.*
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class HistoryTest : AppTest() {
    private val email = "user@example.com"
    // A chat row's pin button [0] and menu button [1].
    private fun row(title: String) = compose.onNode(hasText(title) and hasClickAction()).onChildren()
    private fun open() = compose.onNodeWithContentDescription("聊天记录").performClick()
    private fun gone(text: String) = compose.waitUntil(15_000) { !has(text) }
    // Waits, letting the main looper run the results that arrive.
    private fun until(ok: () -> Boolean) = compose.waitUntil(15_000) { compose.waitForIdle(); ok() }
    private fun menu(title: String, item: String) { row(title)[1].performClick(); click(item) }

    // Groups, search, pin, export, open, new chat, rename, delete and the drawer's pages. A dialog
    // holding a text field never idles under Robolectric wider than 320dp (robolectric#8460).
    @Config(qualifiers = "w320dp-h860dp")
    @Test fun drawer() {
        signIn()
        backend.eventDelayMs = 0
        val now = OffsetDateTime.now()
        backend.seedChat(email, "旧对话", now.minusDays(10)); backend.seedChat(email, "昨日对话", now.minusDays(1))
        ready()
        compose.onNodeWithContentDescription("消息输入框").performTextInput("今日问题")
        compose.onNodeWithContentDescription("发送").performClick()
        waitFor("回答：", true)
        until { !state.active } // chats change only when idle
        open(); waitFor("今天") // the list reloaded after the reply, which made today's chat
        assertTrue(has("昨天") && has("更早"))
        field("搜索对话").performTextInput("旧"); gone("昨日对话")
        field("旧").performTextClearance(); waitFor("昨日对话")
        row("旧对话")[0].performClick(); waitFor("置顶"); assertTrue(has("已置顶"))
        row("旧对话")[0].performClick(); gone("置顶")
        assertTrue(has("题问日今", true)) // pinning another chat leaves the open one open
        menu("旧对话", "导出 Markdown")
        until { shadowOf(compose.activity).peekNextStartedActivity() != null }
        val share = shadowOf(compose.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("# 旧对话\n\n## 用户\n\n关于「旧对话」的问题"))
        click("昨日对话"); waitFor("关于「昨日对话」的问题")
        open(); click("新建对话"); waitFor("今天想聊些什么？")
        open(); click("昨日对话"); waitFor("关于「昨日对话」的问题")
        open(); menu("昨日对话", "重命名")
        field("标题").performTextReplacement("  "); button("保存").assertIsNotEnabled()
        field("标题").performTextReplacement("  新标题 "); button("保存").performClick()
        waitFor("新标题")
        menu("新标题", "删除"); waitFor("「新标题」及其聊天记录将被删除。")
        button("删除").performClick(); gone("新标题"); waitFor("今天想聊些什么？")
        for (page in listOf("个性化", "售后工单", "QA 帮助中心", "个人中心")) { click(page); compose.onNodeWithContentDescription("返回").performClick() }
    }

    // Pinned first whatever the date; today, yesterday, 2 to 6 days back, then older; a missing or
    // unparsable time is older.
    @Test fun dateGroups() {
        val group = Class.forName("com.solmedex.app.HistoryPanelKt").getDeclaredMethod("dateGroup", JSONObject::class.java).apply { isAccessible = true }
        fun at(days: Long) = LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toOffsetDateTime().toString()
        val items = listOf(JSONObject().put("pinned", true).put("updated_at", at(0))) + listOf(0L, 1, 2, 6, 7).map { JSONObject().put("updated_at", at(it)) } +
            listOf(JSONObject(), JSONObject().put("updated_at", "昨天"))
        assertEquals(listOf("置顶", "今天", "昨天", "近七天", "近七天", "更早", "更早", "更早"), items.map { group(null, it) })
    }

    // 加载更多会话 appends the next page past 80 chats; no page is asked for when the server has no more,
    // nor while a page is loading, so a late page never lands on a fresher list.
    @Test fun paging() {
        signIn()
        val start = OffsetDateTime.now().minusDays(3)
        repeat(81) { backend.seedChat(email, "会话$it", start.plusMinutes(it.toLong())) }
        val s = state
        fun titles() = s.chats.map { it.string("title") }
        compose.runOnUiThread { s.history() }; until { s.chats.size == 80 }
        backend.seedChat(email, "新会话", OffsetDateTime.now())
        compose.runOnUiThread { s.history(); s.history(append = true) }; until { !s.paging }
        assertEquals(listOf("新会话") + (80 downTo 2).map { "会话$it" }, titles())
        open(); compose.onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("搜索对话"))).performScrollToNode(hasText("加载更多会话"))
        click("加载更多会话"); until { s.chats.size == 82 && !s.moreHistory }
        assertEquals(82, titles().distinct().size)
        compose.runOnUiThread { s.history(append = true) }; assertFalse(s.paging)
    }
}
