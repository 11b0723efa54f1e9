package com.solmedex.app

import androidx.compose.ui.test.*
import android.os.Looper
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SupportTest : AppTest() {
    private val email = "user@example.com"
    private fun page(row: String) { compose.onNodeWithContentDescription("聊天记录").performClick(); click(row) }
    private fun back() = compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
    private fun leave() = compose.onNodeWithContentDescription("返回").performClick()
    private fun gone(text: String) = compose.waitUntil(15_000) { !has(text) }

    // Behind the licence check the page shows the notice and keeps 提交工单 disabled; the list
    // and the open ticket poll; back leaves the ticket, then the page.
    @Test fun tickets() {
        signIn(); page("售后工单")
        waitFor("请先兑换激活码后再提交工单"); button("提交工单").assertIsNotEnabled()
        val id = backend.openTicket(email, "无法上传图片", "上传时报错。")
        waitFor("无法上传图片"); assertTrue(has("#$id · 待处理", true))
        click("无法上传图片"); waitFor("上传时报错。"); assertTrue(has("暂无回复"))
        backend.replyTicket(id, "已修复，请重试。")
        waitFor("已修复，请重试。"); assertTrue(has("#$id · 已回复"))
        back(); gone("上传时报错。"); waitFor("请先兑换激活码后再提交工单")
        back(); gone("请先兑换激活码后再提交工单"); assertTrue(has("售后工单"))
    }

    // The QA centre and the board list the chosen language's items under their categories,
    // the board with dates; 暂无内容 when there are none.
    @Test fun content() {
        signIn()
        backend.publishContent("qa", "zh-CN", "账号与安全", "如何修改密码？", "在个人资料页修改。")
        backend.publishContent("qa", "zh-CN", "使用指南", "如何新建对话？", "点新建对话。")
        backend.publishContent("qa", "en", "使用指南", "How do I start?", "Tap new chat.")
        page("QA 帮助中心"); waitFor("如何修改密码？")
        assertTrue(has("账号与安全") && has("使用指南") && has("点新建对话。") && !has("How do I start?"))
        back(); click("个人中心"); waitFor("公告栏"); click("公告栏"); waitFor("暂无内容")
        backend.publishContent("announcements", "zh-CN", "版本更新", "1.1 发布", "新增导出。")
        backend.publishContent("announcements", "zh-CN", "服务公告", "维护通知", "今晚维护。")
        waitFor("维护通知"); assertTrue(has("版本更新") && has("服务公告") && has(LocalDate.now().toString(), true))
    }

    // The popup waits for the idle chat page, counts down 5 s, and once closed its read is
    // recorded and it does not come back.
    @Test fun popup() {
        signIn(); page("个人中心"); waitFor("未激活")
        val first = backend.publishAnnouncement("zh-CN", "系统维护", "今晚维护。")
        leave(); waitFor("系统维护"); button("我知道了（5 秒）").assertIsNotEnabled()
        // A device focuses the dialog's window, and only then does the reading time count.
        compose.runOnUiThread { ShadowDialog.getLatestDialog().window!!.decorView.dispatchWindowFocusChanged(true) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        compose.waitUntil(5_000) { has("我知道了") }
        button("我知道了").performClick(); gone("系统维护")
        assertTrue(backend.hasRead(email, first))
        backend.publishAnnouncement("zh-CN", "版本上线", "新版本。")
        page("个人中心"); waitFor("未激活"); leave(); waitFor("版本上线"); assertFalse(has("系统维护"))
    }

    // The popup's receipts: a pending receipt is posted first; a cached item whose claim the server
    // rejects is dropped with its reading progress, and the next claim is taken instead.
    @Test fun receipts() {
        val a = backend.publishAnnouncement("zh-CN", "公告甲", "甲")
        val b = backend.publishAnnouncement("zh-CN", "公告乙", "乙")
        val token = backend.createUser(email, "password1")
        val claimed = runBlocking { Api(backend.url, token).post("/me/announcements/next?lang=zh-CN") }.getJSONObject("item")
        backend.expireClaims()
        val bucket = "${backend.url}/$email"
        compose.activity.getSharedPreferences("announcement_receipts", 0).edit().putLong(bucket, b)
            .putString("$bucket/current", claimed.toString()).putLong("$bucket/$a/ms", 5_000).commit()
        fields()[0].performTextReplacement(email); field("密码").performTextReplacement("password1"); button("登录").performClick()
        waitFor("公告甲"); button("我知道了（5 秒）").assertIsNotEnabled()
        assertTrue(backend.hasRead(email, b) && backend.hasRead(email, a))
    }

    // Ticket states: pending and replied by name, anything else closed.
    @Test fun ticketStates() {
        val status = Class.forName("com.solmedex.app.MemberScreensKt").getDeclaredMethod("ticketStatus", String::class.java).apply { isAccessible = true }
        assertEquals(listOf("待处理", "已回复", "已关闭", "已关闭", "已关闭"), listOf("pending", "replied", "closed", "", "open").map { status(null, it) })
    }
}
