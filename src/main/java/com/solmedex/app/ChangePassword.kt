/*
 * Posts the current and new password, clears both fields, passes the returned token to the caller,
 * then shows a translated notice.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableState

suspend fun changePassword(api: Api, onPassword: (String) -> Unit, notify: (String) -> Unit, oldPassword: MutableState<String>, newPassword: MutableState<String>) {
    val out = api.post("/me/password", obj("current" to oldPassword.value, "password" to newPassword.value))
    // Both fields are cleared only once the post has returned.
    oldPassword.value = ""; newPassword.value = ""
    onPassword(out.getString("token"))
    notify(tr("密码已修改"))
}
