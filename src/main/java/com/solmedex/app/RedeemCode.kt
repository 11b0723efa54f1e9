/*
 * Redeems the trimmed code through the API. On success it stores the returned profile, clears the
 * input and bumps a request counter. Errors either log out or notify, and redeemState ends false
 * on every outcome.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONObject

internal suspend fun redeemCode(
    api: Api,
    notify: (String) -> Unit,
    onLogout: () -> Unit,
    codeState: MutableState<String>,
    profileState: MutableState<JSONObject?>,
    requestState: MutableIntState,
    redeemState: MutableState<Boolean>,
) {
    try {
        val me = api.post("/me/redeem", obj("code" to codeState.value.trim()))
        profileState.value = me
        codeState.value = ""
        // Changing the counter, for example from 3 to 4, gives anything reading requestState a new
        // value to react to.
        requestState.intValue = requestState.intValue + 1
        notify(tr("兑换成功"))
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        // A 401 hands off to onLogout without a message. Other errors show their own message or
        // the fallback text.
        if (cause is ApiError && cause.status == 401) onLogout() else notify(cause.message ?: tr("兑换失败"))
    } finally {
        redeemState.value = false
    }
}
