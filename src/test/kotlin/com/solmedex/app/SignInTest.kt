package com.solmedex.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import java.awt.image.BufferedImage
import java.io.File
import java.time.OffsetDateTime
import java.util.zip.ZipFile
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Backend

private val isButton = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)

/** The button [n] places after the one showing [text], in screen order: finds labels by position. */
private fun AppTest.after(text: String, n: Int = 1) = compose.onAllNodes(isButton).let { all ->
    all[all.fetchSemanticsNodes().indexOfFirst { it.config.getOrNull(SemanticsProperties.Text).orEmpty().any { t -> t.text == text } } + n]
}

/** Presses the open dialog's last button, its confirm button. */
private fun AppTest.confirm() = compose.onAllNodes(isButton and hasAnyAncestor(isDialog())).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()

/** Waits for a snackbar's text, then for it to go: it covers the bottom of the screen. */
private fun AppTest.notice(text: String) {
    waitFor(text); compose.waitUntil(15_000) { !has(text) }
}

/** Opens the history drawer and one of its rows. */
private fun AppTest.drawer(row: String) {
    compose.onNodeWithContentDescription(tr("聊天记录")).performClick()
    waitFor(row); click(row)
}

/** A cold start: the view model goes too, so only what the app stored comes back. */
private fun AppTest.restart() {
    compose.runOnUiThread { compose.activity.viewModelStore.clear() }
    compose.activityRule.scenario.recreate()
}

private fun AppTest.store() = SessionStore(ApplicationProvider.getApplicationContext())

private const val CHAT = "给 solmeDex 发消息"

class SignInTest : AppTest() {
    private val email = "user@example.com"

    private fun code() {
        val old = backend.lastCode(email)
        click("发送验证码")
        compose.waitUntil(15_000) { backend.lastCode(email) != old }
        fields()[1].performTextReplacement(backend.lastCode(email)!!)
    }

    private fun login(password: String) {
        fields()[0].performTextReplacement(email)
        field("密码").performTextReplacement(password)
        button("登录").performClick()
    }

    // A public HTTP address, user info, a query or a fragment is refused and changes nothing; a local one is taken.
    @Config(qualifiers = "w320dp-h860dp") // robolectric#8460: wider, a text field in a dialog never idles
    @Test fun editsServiceAddress() {
        val local = "http://localhost:" + backend.url.substringAfterLast(':')
        click(backend.url)
        val address = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        for ((bad, message) in listOf("http://example.com" to "公网服务地址需要使用 HTTPS", "$local/?a=1" to "服务地址不能包含帐号、参数或片段",
            "http://u:p@localhost" to "服务地址不能包含帐号、参数或片段", "$local/#top" to "服务地址不能包含帐号、参数或片段")) {
            address.performTextReplacement(bad); confirm(); waitFor(message)
        }
        assertEquals(backend.url, store().baseUrl)
        address.performTextReplacement("$local/"); confirm()
        waitFor(local)
        signIn()
        assertEquals(local, store().baseUrl)
    }

    // Register with a mailed code and an invite code, keep the session across a restart, lose it with the
    // endpoint; a wrong password, a reset and signing in with the new password; signing in by e-mail code.
    @Test fun registersSignsInAndResets() {
        after("登录", 2).performClick(); waitFor("注册")
        fields()[0].performTextReplacement(email); code(); field("密码").performTextReplacement("password1")
        fields()[3].performTextReplacement("NOPE"); button("注册").performClick(); waitFor(Backend.BAD_INVITE)
        val invite = runBlocking { Api(backend.url, backend.createUser("friend@example.com", "password1")).get("/me").string("invite_code") }
        fields()[3].performTextReplacement(invite); button("注册").performClick(); waitFor(CHAT)
        restart(); waitFor(CHAT)
        store().setEndpoint("http://localhost:" + backend.url.substringAfterLast(':')); restart(); waitFor("密码")

        login("password0"); waitFor(Backend.WRONG_LOGIN)
        after("登录", 1).performClick(); waitFor("重置密码")
        code(); field("新密码").performTextReplacement("password2"); button("重置密码").performClick()
        waitFor("密码已重置，请用新密码登录")
        login("password2"); waitFor(CHAT)

        store().setEndpoint(backend.url); restart(); waitFor("密码")
        click("验证码登录"); fields()[0].performTextReplacement(email); code()
        button("验证码登录").performClick(); waitFor(CHAT)
    }

    // Logout from the account page asks, then clears the session; a 401 while signed in signs out with a notice.
    @Test fun logsOutAndExpires() {
        signIn(email)
        drawer("个人中心"); waitFor(email)
        after("导出所有对话").performClick(); confirm()
        waitFor("密码"); assertEquals("", store().token)

        login("password1"); waitFor(CHAT)
        runBlocking { // the stand-in forgets every session of the account
            Api(backend.url).post("/auth/code", obj("email" to email, "purpose" to "reset"))
            Api(backend.url).post("/auth/reset", obj("email" to email, "code" to backend.lastCode(email), "password" to "password9"))
        }
        compose.onNodeWithContentDescription(tr("聊天记录")).performClick() // the drawer loads the history
        waitFor("登录已过期，请重新登录"); waitFor("密码")
        assertEquals("", store().token)
    }
}

class AccountTest : AppTest() {
    private val email = "user@example.com"
    private val activity get() = shadowOf(compose.activity)

    /** Answers the system dialog the app started for a result ([action]) with [uri]. */
    private fun answer(action: String, uri: Uri) {
        compose.waitUntil(15_000) { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
    }

    private fun back() = compose.onNodeWithContentDescription(tr("返回")).performClick()

    // The account page shows /me, the licence refusal, copies and shares the invite code, opens the
    // announcement board and exports every chat through the save dialog.
    @Test fun accountPage() {
        signIn(email)
        backend.seedChat(email, "旧对话", OffsetDateTime.now())
        backend.publishContent("announcements", "zh-CN", "", "维护通知", "今晚维护")
        drawer("个人中心"); waitFor(email)
        fields()[0].performTextReplacement("SOLME-0001"); button("兑换").performClick()
        waitFor(Backend.REDEEM_REFUSED); assertTrue(has("未激活"))

        val invite = compose.onNodeWithText("邀请码：", true).fetchSemanticsNode().config[SemanticsProperties.Text][0].text.substringAfter("：")
        after("兑换").performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(invite, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        after("兑换", 2).performClick()
        assertEquals(Intent.ACTION_CHOOSER, activity.nextStartedActivityForResult.intent.action)

        click("公告栏"); waitFor("维护通知"); back(); waitFor(email)

        click("导出所有对话")
        val zip = File(compose.activity.filesDir, "chats.zip")
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(zip))
        compose.waitUntil(15_000) { zip.length() > 0 }
        ZipFile(zip).use { file -> assertTrue(file.entries().toList().any { it.name.endsWith("旧对话.md") }) }
    }

    // Nickname and avatar saved and shown after reload; a wrong current password refused; the right one keeps
    // the session working.
    @Test fun profilePage() {
        signIn(email)
        drawer("个人中心"); waitFor("个人资料"); click("个人资料"); waitFor(email)
        field("昵称").performTextReplacement("小仓鼠")
        val png = File(compose.activity.filesDir, "me.png")
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png)
        click("选择头像"); answer(Intent.ACTION_GET_CONTENT, Uri.fromFile(png)); waitFor("已选择头像")
        val top = compose.onNodeWithText("已选择头像").getBoundsInRoot().top
        button("保存").performClick(); waitFor("已更新")
        compose.waitUntil(15_000) { has("选择头像") && compose.onNodeWithText("选择头像").getBoundsInRoot().top > top }
        back(); waitFor("小仓鼠")

        click("个人资料"); waitFor(email)
        field("当前密码").performTextReplacement("password0"); field("新密码（8-128）").performTextReplacement("password2")
        click("更新密码"); waitFor(Backend.WRONG_OLD_PASSWORD)
        field("当前密码").performTextReplacement("password1"); click("更新密码")
        notice("密码已更新，请重新登录"); drawer("个人中心"); waitFor("小仓鼠")
        assertNotEquals("password2", store().token)
    }

    // Every appearance choice shows and persists; default model, instructions, system prompt and memory
    // switch saved; memories removed or cleared only once saved.
    @Test fun preferences() {
        signIn(email)
        listOf("记忆甲", "记忆乙").forEach { backend.addMemory(email, it) }
        val question = "关于「旧对话」的问题"
        backend.seedChat(email, "旧对话", OffsetDateTime.now())
        fun choose(title: String, option: String) { click(tr(title)); waitFor(option); click(option) }
        fun reopen() { back(); click(tr("个性化")) }
        fun save() { button(tr("保存")).performScrollTo().performClick(); notice(tr("已保存个性化设置")) }
        fun remove() = compose.onAllNodesWithContentDescription(tr("删除记忆"))[0].performScrollTo().performClick()

        drawer("个性化"); waitFor("记忆甲")
        choose("聊天字号", "20 sp"); choose("气泡颜色", "天蓝"); choose("外观模式", "深色"); choose("默认模型", "kimi-k2")
        remove(); assertFalse(has("记忆甲"))
        reopen(); waitFor("记忆甲")
        fields()[0].performTextReplacement("先给结论"); fields()[1].performTextReplacement("你是仓鼠")
        compose.onNode(isToggleable()).performScrollTo().performClick()
        remove(); save()
        reopen(); waitFor("先给结论")
        assertTrue(has("你是仓鼠") && has("记忆乙") && !has("记忆甲"))
        compose.onNode(isToggleable()).assertIsOff()
        after(tr("保存"), -1).performScrollTo().performClick(); confirm(); save()
        reopen(); waitFor("先给结论"); assertFalse(has("记忆乙"))
        choose("界面语言", "English")
        back(); waitFor("kimi-k2")

        restart(); waitFor("kimi-k2")
        drawer(tr("个性化")); waitFor("English")
        assertTrue(has("20 sp") && has(tr("天蓝")) && has(tr("深色")))
        back(); waitFor("旧对话"); click("旧对话"); waitFor(question)
        val style = mutableListOf<TextLayoutResult>().also {
            compose.onNodeWithText(question).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(it)
        }[0].layoutInput.style
        assertEquals(20.sp, style.fontSize)
        assertEquals(Color(0xFFECECF0), style.color)
    }
}
