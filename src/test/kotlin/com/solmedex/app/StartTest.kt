package com.solmedex.app

import androidx.compose.ui.test.assertIsNotEnabled
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    // With no session, MainActivity opens on the sign-in screen.
    @Test fun opensOnSignInWithoutSession() {
        button("登录").assertIsNotEnabled()
        assertTrue(has("密码") && has(backend.url) && !has("给 solmeDex 发消息"))
    }
}
