package com.solmedex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Appearance(context: Context) {
    private val store: SharedPreferences = context.getSharedPreferences("solmedex_appearance", Context.MODE_PRIVATE)

    var language by mutableStateOf(store.getString("language", "zh-CN") ?: "zh-CN")
        private set
    /**
     * Clamped to 14..24 only when read at startup; size() stores whatever it is given.
     */
    var size by mutableIntStateOf(store.getInt("size", 16).coerceIn(14, 24))
        private set
    var bubble by mutableStateOf(store.getString("bubble", "slate") ?: "slate")
        private set
    var theme by mutableStateOf(store.getString("theme", "system") ?: "system")
        private set
    var model by mutableStateOf(store.getString("model", "") ?: "")
        private set

    /**
     * The word table must be loaded before the stored language is applied.
     */
    init {
        Words.load(context)
        Words.setLanguage(language)
    }

    fun language(value: String) {
        // apply() persists asynchronously; the in-memory state updates at once.
        store.edit().putString("language", value).apply()
        language = value
        Words.setLanguage(value)
    }

    fun size(value: Int) {
        store.edit().putInt("size", value).apply()
        size = value
    }

    fun bubble(value: String) {
        store.edit().putString("bubble", value).apply()
        bubble = value
    }

    fun theme(value: String) {
        store.edit().putString("theme", value).apply()
        theme = value
    }

    fun model(value: String) {
        store.edit().putString("model", value).apply()
        model = value
    }
}
