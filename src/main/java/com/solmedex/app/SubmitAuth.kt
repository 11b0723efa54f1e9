/*
 * Builds an auth request from the form states and posts it to the endpoint chosen by the sign-in
 * mode. After a reset it returns the form to password sign-in; otherwise it hands the response
 * token to onToken. Errors land in messageState, and busyState is cleared afterwards.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun submitAuth(
    needsCode: Boolean,
    needsPassword: Boolean,
    api: Api,
    notify: (String) -> Unit,
    onToken: (String) -> Unit,
    addressState: MutableState<String>,
    codeState: MutableState<String>,
    passwordState: MutableState<String>,
    modeState: MutableState<SignInMode>,
    inviteCodeState: MutableState<String>,
    shownState: MutableState<Boolean>,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>,
) {
    try {
        val body = obj("email" to addressState.value.trim())
        // The code and password are sent only when the caller's flags ask for them. Only the
        // address is trimmed.
        if (needsCode) body.put("code", codeState.value)
        if (needsPassword) body.put("password", passwordState.value)
        // invite_code is added only when registering with a non-blank value, so an input of "  "
        // is omitted.
        if (modeState.value == SignInMode.REGISTER && inviteCodeState.value.isNotBlank()) body.put("invite_code", inviteCodeState.value)
        // The mode picks the path: CODE posts to /auth/login-code and RESET posts to /auth/reset.
        val session = api.post(
            "/auth/${
                when (modeState.value) {
                    SignInMode.PASSWORD -> "login"
                    SignInMode.CODE -> "login-code"
                    SignInMode.REGISTER -> "register"
                    SignInMode.RESET -> "reset"
                }
            }",
            body,
        )
        // A reset reads no token from the response. Instead, the form switches to PASSWORD mode so
        // the user can sign in with the new password.
        if (modeState.value == SignInMode.RESET) {
            selectAuthMode(modeState, codeState, passwordState, shownState, messageState, SignInMode.PASSWORD)
            notify(tr("密码已重置，请用新密码登录"))
        } else {
            onToken(session.getString("token"))
        }
    } catch (cause: CancellationException) {
        // Rethrown so that cancellation propagates instead of appearing as a form error.
        throw cause
    } catch (cause: Exception) {
        messageState.value = cause.message ?: tr("连接失败，请重试")
    } finally {
        busyState.value = false
    }
}
