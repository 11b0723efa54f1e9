/*
 * Translates zh-CN text keys into the language held in Compose state. It uses a locales.json table
 * in which each key maps to zh-TW and en strings, and under zh-CN the key itself is returned.
 */
package com.solmedex.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

object Words {
    /**
     * This is Compose state, so UI that reads tr output recomposes when it changes.
     */
    var language by mutableStateOf("zh-CN")
    private var entries: JSONObject? = null

    // Server messages with a variable part, translated via their template
    private val dynamicMessages = listOf(
        Regex("""上游服务返回 HTTP ([0-9]+)，请检查模型、权限及服务额度""") to "上游服务返回 HTTP {0}，请检查模型、权限及服务额度",
        Regex("""生图预计需预留 ([0-9,]+) 额度，当前余额不足""") to "生图预计需预留 {0} 额度，当前余额不足",
    )

    fun load(context: Context) {
        // The table is read only once, and before it is loaded, content falls back to the key.
        if (entries == null) entries = JSONObject(context.assets.open("locales.json").bufferedReader().use { it.readText() })
    }

    fun content(key: String): String {
        // Column 0 is zh-TW and column 1 is en; any other language returns the key unchanged.
        val column = when (language) { "zh-TW" -> 0; "en" -> 1; else -> return key }
        val localized = entries?.optJSONArray(key)?.getString(column)
        if (localized != null) return localized
        // For example, under en a key with 1,200 in it looks up its template and puts 1,200 into
        // {0}.
        return dynamicMessages.firstNotNullOfOrNull { (pattern, template) ->
            pattern.matchEntire(key)?.groupValues?.get(1)?.let { content(template).replace("{0}", it) }
        } ?: key
    }

    fun format(key: String, args: Array<Any?>): String {
        val value = content(key)
        if (args.isEmpty()) return value
        // Each {n} takes args[n].toString(), so a null arg prints as null and a missing index
        // throws.
        return slot.replace(value) { args[it.groupValues[1].toInt()].toString() }
    }

    private val slot = Regex("""\{(\d+)\}""")
}

/**
 * The text for a zh-CN key in the current language, with its {0}, {1}... slots filled from args.
 */
fun tr(key: String, vararg args: Any?): String = Words.format(key, arrayOf(*args))
