/*
 * Asks the API to email a code to the trimmed address, tagged with the current mode's purpose.
 * Success starts a cooldown and notifies; failure writes into messageState. sendingState is
 * cleared on every outcome.
 */
package com.solmedex.app

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

internal suspend fun sendAuthCode(
    api: Api,
    notify: (String) -> Unit,
    addressState: MutableState<String>,
    modeState: MutableState<SignInMode>,
    cooldownState: MutableLongState,
    messageState: MutableState<String>,
    sendingState: MutableState<Boolean>,
) {
    try {
        api.post(
            "/auth/code",
            obj(
                "email" to addressState.value.trim(),
                "purpose" to modeState.value.purpose,
            ),
        )
        // elapsedRealtime is monotonic, so wall-clock changes don't shift the deadline. At 500,000
        // ms, the cooldown ends at 560,000.
        cooldownState.longValue = SystemClock.elapsedRealtime() + 60_000
        notify(tr("请查看邮箱中的验证码"))
    } catch (cause: CancellationException) {
        // Rethrown so that coroutine cancellation isn't shown as a send failure.
        throw cause
    } catch (cause: Exception) {
        messageState.value = cause.message ?: tr("发送失败")
    } finally {
        sendingState.value = false
    }
}
