package com.solmedex.app

import android.content.Intent
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.time.OffsetDateTime
import kotlinx.coroutines.runBlocking
import stubs.Backend
import stubs.BackendMedia

/** The rules that chatting rests on: effort fallbacks, send's guards, connect's errors, history tickets, limits. */
class ChatRulesTest : ChatHost() {
    @Test fun selectModelEffortFallbacks() {
        val s = state
        s.models = Backend.MODELS + listOf(obj("id" to "gpt-mini", "source" to "relay", "efforts" to JSONArray(listOf("low", "max"))),
            obj("id" to "bare", "efforts" to JSONArray()))
        s.selectModel("gpt-5") // openai: max dropped, default_effort taken
        assertEquals(listOf("low", "medium", "high", "xhigh") to "medium", s.efforts to s.effort)
        s.effort = "max"
        s.selectModel("gpt-5") // the same model again keeps the strongest level left
        assertEquals("xhigh", s.effort)
        s.selectModel("gemini-2.5-pro")
        assertEquals("high", s.effort)
        s.effort = "none"
        s.selectModel("gemini-2.5-pro") // reselecting keeps an allowed effort
        assertEquals("none", s.effort)
        s.selectModel("deepseek-chat") // no efforts of its own: the list given, then medium
        assertEquals(s.legacyEfforts to "medium", s.efforts to s.effort)
        s.selectModel("gpt-mini") // a gpt- id counts as openai; no medium: the first level
        assertEquals(listOf("low") to "low", s.efforts to s.effort)
        s.selectModel("bare")
        assertEquals("", s.effort)
        s.selectModel("unknown")
        assertEquals("bare", s.model)
    }

    @Test fun sendModeAndGuards() {
        signIn()
        backend.eventDelayMs = 5_000 // a run stays active until it is stopped
        val s = state
        fun sent(regenerate: String = "", setup: ChatState.() -> Unit): String {
            s.setup(); s.send(regenerate)
            return "${s.pendingMode} ${s.target}".trim()
        }
        fun end() { s.stop(); until { !s.active } }
        assertEquals("", sent { draft = "  " })
        assertEquals("", sent { draft = "hi"; model = "" })
        assertEquals("", sent { model = "gpt-5"; loading = true })
        assertEquals("send", sent { loading = false; draft = " hi " })
        assertEquals("send", sent { draft = "again" }) // refused while a reply is active
        assertEquals("hi", s.pendingUser!!.string("content"))
        end()
        val (ask, reply) = s.messages.map { it.string("id") }
        val file = File.createTempFile("note", ".txt", compose.activity.cacheDir).apply { writeText("x") }
        val upload = runBlocking { s.api.upload("/v1/uploads", file, "a.txt", "text/plain") }
        assertEquals("send", sent { attachments = listOf(upload) })
        end()
        assertEquals("image", sent { draft = "猫"; imageMode = true })
        end()
        assertEquals("edit $ask", sent { draft = "猫"; imageMode = true; editing = ask })
        end()
        assertEquals("regenerate $reply", sent(reply) { editing = ask })
        assertNull(s.pendingUser)
    }

    @Test fun connectErrorBranches() {
        signIn()
        ready() // the models load with the old session first
        // 401: the session ended elsewhere (a password change ends the others), so the app signs out.
        runBlocking { state.api.post("/me/password", obj("old_password" to "password1", "new_password" to "password2")) }
        send("你好")
        waitFor("登录已过期，请重新登录")
        assertTrue(state.token.isEmpty() && has("密码"))
        signIn("other@example.com")
        // Another 4xx ends the run at once and keeps the draft.
        state.attachments = listOf(obj("id" to "f404", "name" to "gone.txt", "mime" to "text/plain"))
        send("你好")
        waitFor("附件不存在或已过期")
        assertTrue(!state.active && !state.retries && state.draft == "你好" && !has("重试"))
        // An unreachable server keeps the run and the draft and offers 重试.
        state.attachments = emptyList()
        backend.stop()
        send("你好")
        until { has("重试") }
        assertTrue(has("提交消息失败，已保留当前进度") && state.active && state.draft == "你好")
    }

    @Test fun historyPagingTickets() {
        signIn()
        until { !state.paging }
        repeat(3) { backend.seedChat("user@example.com", "话题$it", OffsetDateTime.now()) }
        val s = state
        // Rarely the page is back before history() returns (a thread switch at the wrong moment): again.
        while (true) { s.history("话题1"); if (s.paging) break; s.chats = emptyList() }
        s.historyTicket += 1 // as a newer request does
        Thread.sleep(1_500) // the superseded page arrives
        compose.waitForIdle()
        assertTrue(s.paging && s.chats.isEmpty())
        val ticket = s.historyTicket
        s.moreHistory = true
        s.history(append = true) // no next page is fetched while one is pending
        assertEquals(ticket, s.historyTicket)
        s.history()
        until { !s.paging }
        assertEquals(3, s.chats.size)
    }

    @Test fun attachmentLimits() {
        signIn()
        tools()
        click("相册")
        pickFiles(*(1..5).map { picked("f$it.txt", "$it".toByteArray()) }.toTypedArray(), picked("p.png", BackendMedia.png("p")))
        until { state.attachments.size == 6 } // images are not counted
        tools()
        click("文件")
        answer(data = Intent().setData(picked("f6.txt", "6".toByteArray())))
        until { "每条消息最多添加 5 个非图片文件" in notices }
        click("f1.txt")
        tools()
        click("文件")
        answer(data = Intent().setData(picked("big.bin", ByteArray(12 * 1024 * 1024))))
        until { has("big.bin") }
        click("big.bin")
        tools()
        click("文件")
        answer(data = Intent().setData(picked("huge.bin", ByteArray(12 * 1024 * 1024 + 1))))
        until { "单个附件最大为 12 MB" in notices }
        assertNull(state.attachments.firstOrNull { it.string("name") == "huge.bin" })
        assertFalse(has("f6.txt"))
    }
}
