/*
 * Sign-in modes; label is a lambda, so tr runs at each call and follows Words.language.
 */
package com.solmedex.app

internal enum class SignInMode(val label: () -> String, val purpose: String) {
    PASSWORD({ tr("登录") }, "login"),
    CODE({ tr("验证码登录") }, "login"),
    REGISTER({ tr("注册") }, "register"),
    RESET({ tr("重置密码") }, "reset"),
}
