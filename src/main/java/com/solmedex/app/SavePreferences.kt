/*
 * Compares each edited field with the baseline, PATCHes only the changed ones, and feeds the
 * server's reply back into every state holder. busy is cleared whatever the outcome.
 */
package com.solmedex.app

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// Sends only the fields that differ from the baseline; with no changes the current preferences are reloaded.
internal suspend fun savePreferences(
    api: Api,
    notify: (String) -> Unit,
    onUnauthorized: () -> Unit,
    instructions: MutableState<String>,
    baseline: MutableState<JSONObject>,
    prompt: MutableState<String>,
    enabled: MutableState<Boolean>,
    removed: MutableState<Set<String>>,
    memories: MutableState<List<String>>,
    presets: MutableState<List<JSONObject>>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val body = JSONObject()
        if (instructions.value != string(baseline.value, "instructions")) body.put("instructions", instructions.value)
        if (prompt.value != string(baseline.value, "system_prompt")) body.put("system_prompt", prompt.value)
        if (enabled.value != baseline.value.optBoolean("memory_enabled")) body.put("memory_enabled", enabled.value)
        if (removed.value.isNotEmpty()) {
            // Removals are applied to a freshly fetched memory list rather than the local one.
            val current = api.get("/v1/preferences")
            val all = strings(current.optJSONArray("memories"))
            val remaining = all.filterNot { it in removed.value }
            // If none of the removed entries is in the fetched list, the sizes match and memories
            // is left out of the body.
            if (remaining.size != all.size) body.put("memories", JSONArray(remaining))
        }
        // An empty body means nothing changed, so a GET refreshes state without writing.
        val result = if (body.length() == 0) api.get("/v1/preferences") else api.patch("/v1/preferences", body)
        readPreferences(baseline, instructions, prompt, enabled, memories, removed, presets, result)
        notify(tr("已保存个性化设置"))
    } catch (err: CancellationException) {
        // Cancellation is rethrown so the coroutine stops instead of showing an error.
        throw err
    } catch (err: Exception) {
        // A 401 goes to onUnauthorized without setting the error text.
        if (err is ApiError && err.status == 401) onUnauthorized() else { error.value = err.message ?: tr("") }
    } finally {
        busy.value = false
    }
}
