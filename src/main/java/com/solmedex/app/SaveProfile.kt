/*
 * Patches the nickname, and the avatar when one was picked. It then clears the pick, bumps a
 * counter and shows a notice.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

suspend fun saveProfile(api: Api, notify: (String) -> Unit, nickname: MutableState<String>, picked: MutableState<String?>, refresh: MutableIntState) {
    val body = obj("nickname" to nickname.value)
    // When nothing was picked, the avatar key is left out rather than sent as null.
    picked.value?.let { body.put("avatar", it) }
    api.patch("/me/profile", body)
    picked.value = null
    refresh.intValue = refresh.intValue + 1
    notify(tr("资料已保存"))
}
