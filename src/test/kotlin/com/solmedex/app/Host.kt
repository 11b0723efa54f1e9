package com.solmedex.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.AndroidKeyStoreStandIn
import stubs.Backend

/**
 * The host's part of every run: the backend stand-in on 127.0.0.1, the key store stand-in, and the
 * hosted address pointed at the stand-in before MainActivity starts.
 */
class Host : ExternalResource() {
    lateinit var backend: Backend

    public override fun before() {
        AndroidKeyStoreStandIn.register()
        // Robolectric gives every test a new Application in one JVM, while AndroidX keeps the first in static
        // caches a device's fresh process would not have (the view-model factory's Application, FileProvider's
        // roots): cleared before MainActivity starts.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        backend = Backend().start()
        System.setProperty("solmedex.hosted", backend.url)
    }

    public override fun after() {
        backend.stop()
        System.clearProperty("solmedex.hosted")
    }
}

/** MainActivity started by the host against a fresh backend stand-in, with the steps most tests share. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val host = Host()
    val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(host).around(compose)
    val backend get() = host.backend
    val state get() = ViewModelProvider(compose.activity)[ChatState::class.java]

    fun has(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    fun waitFor(text: String, substring: Boolean = false, timeout: Long = 15_000) =
        compose.waitUntil(timeout) { has(text, substring) }

    /**
     * Waits for what a send needs: the models loaded (with none, 发送 only loads them and says so), no reply
     * running, and no notice whose snackbar covers the composer's buttons.
     */
    fun ready() = compose.waitUntil(15_000) {
        state.run { model.isNotEmpty() && !active && notice.isEmpty() }
    }

    fun button(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, androidx.compose.ui.semantics.Role.Button))

    fun field(label: String) = compose.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

    fun fields() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))

    /** Creates the account in the stand-in, then signs in through the sign-in screen. */
    fun signIn(email: String = "user@example.com", password: String = "password1") {
        backend.createUser(email, password)
        fields()[0].performTextReplacement(email)
        field("密码").performTextReplacement(password)
        button("登录").performClick()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("给 solmeDex 发消息").fetchSemanticsNodes().isNotEmpty() }
    }

    fun click(text: String) = compose.onNodeWithText(text).performClick()
}
