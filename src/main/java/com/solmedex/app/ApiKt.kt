/*
 * Shared helpers for the API layer: building and reading org.json objects, and checking a
 * user-entered server address before it is used as the base URL.
 */
package com.solmedex.app

import org.json.JSONArray
import org.json.JSONObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// The JVM property solmedex.hosted points runs and tests at another server.
internal val HOSTED_ENDPOINT: String get() = System.getProperty("solmedex.hosted") ?: "https://203.0.113.10"

/**
 * Null values become JSONObject.NULL so the key is still sent, and any Collection is wrapped in a
 * JSONArray; other values are put as given.
 */
internal fun obj(vararg pairs: Pair<String, Any?>) = JSONObject().apply { pairs.forEach { (key, value) -> put(key, when (value) { null -> JSONObject.NULL; is Collection<*> -> JSONArray(value); else -> value }) } }

/**
 * A missing key gives an empty list, and array entries that are not objects are dropped.
 */
internal fun JSONObject.items(key: String) = optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull(array::optJSONObject) } ?: emptyList()

// Public hosts must use HTTPS; private, loopback and local addresses may use plain HTTP.
internal fun endpoint(source: String): String {
    val trimmed = source.trim()
    val url = trimmed.toHttpUrlOrNull() ?: throw IllegalArgumentException(tr("请输入完整的 HTTP 或 HTTPS 地址"))
    require(url.username.isEmpty() && url.password.isEmpty() && url.query == null && url.fragment == null) { tr("服务地址不能包含帐号、参数或片段") }
    val parts = url.host.split('.')
    val octets = parts.mapNotNull(String::toIntOrNull)
    val literalIp = parts.size == 4 && octets.size == 4 && octets.all { it in 0..255 }
    val privateIp = literalIp && (octets[0] == 10 || octets[0] == 127 || (octets[0] == 192 && octets[1] == 168) || (octets[0] == 172 && octets[1] in 16..31))
    val privateIpv6 = url.host.contains(':') && (url.host == "::1" || Regex("f[cd][0-9a-f]{2}|fe[89ab][0-9a-f]").matches(url.host.substringBefore(':')))
    val publicHost = !privateIp && !privateIpv6 && url.host != "localhost" && !url.host.endsWith(".local") && (url.host.contains('.') || url.host.contains(':'))
    require(url.isHttps || !publicHost) { tr("公网服务地址需要使用 HTTPS") }
    return url.toString().trimEnd('/')
}
