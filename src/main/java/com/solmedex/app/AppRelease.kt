/*
 * Parses update metadata into an AppRelease only when its versionCode exceeds the installed one
 * and its packageName matches; otherwise it returns null.
 */
package com.solmedex.app

import org.json.JSONObject

internal data class AppRelease(val code: Long, val name: String, val size: Long, val sha256: String, val notes: String) {
    companion object {
        fun newer(json: JSONObject, installed: Long): AppRelease? {
            val code = json.getLong("versionCode")
            if (code <= installed || json.getString("packageName") != "com.solmedex.app") return null
            // Missing keys throw JSONException, and a blank name, a size outside 1..256 MiB or a
            // sha256 that is not lowercase hex throws IllegalArgumentException.
            return AppRelease(
                code = code,
                name = json.getString("versionName"),
                size = json.getLong("size"),
                sha256 = json.getString("sha256"),
                notes = json.optString("notes").trim().take(1_200),
            ).also { require(it.name.isNotBlank() && it.size in 1..268_435_456 && it.sha256.matches(Regex("[0-9a-f]{64}"))) }
        }
    }
}
