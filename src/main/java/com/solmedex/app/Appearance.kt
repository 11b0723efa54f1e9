/*
 * Keeps the user's display preferences in a private SharedPreferences file and mirrors each one in
 * Compose state, so composables that read them recompose when a setter runs. Each setter writes
 * the store with apply and then updates the state. The language setter also passes the value to
 * Words. An Appearance is supplied through LocalAppearance. From it, appDark and bubbleColor
 * derive the dark mode and bubble tint, and AppearanceControls renders one dropdown per
 * preference.
 */
package com.solmedex.app

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.json.JSONObject

class Appearance(context: Context) {
    private val store: SharedPreferences = context.getSharedPreferences("solmedex_appearance", Context.MODE_PRIVATE)

    var language by mutableStateOf(store.getString("language", "zh-CN") ?: "zh-CN")
        private set
    /**
     * A stored size outside 14..24 is clamped when loaded, so a stored 30 reads as 24 and a stored
     * 10 reads as 14.
     */
    var size by mutableIntStateOf(store.getInt("size", 16).coerceIn(14, 24))
        private set
    var bubble by mutableStateOf(store.getString("bubble", "slate") ?: "slate")
        private set
    var theme by mutableStateOf(store.getString("theme", "system") ?: "system")
        private set
    /**
     * An empty model string means no explicit model, and AppearanceControls lists it as the first
     * option.
     */
    var model by mutableStateOf(store.getString("model", "") ?: "")
        private set

    /**
     * Words is loaded and given the saved language at construction, so it already holds the stored
     * preference before any setter runs.
     */
    init {
        Words.load(context)
        Words.language = language
    }

    /**
     * Each setter persists first and then assigns the state. Because apply writes in the
     * background, the new value is visible to composables immediately.
     */
    fun language(value: String) {
        store.edit().putString("language", value).apply()
        language = value
        Words.language = value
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

/**
 * Null when no Appearance is provided. Readers then follow the system dark setting and use the
 * Material secondary container colour.
 */
val LocalAppearance = staticCompositionLocalOf<Appearance?> { null }

@Composable
fun appDark(): Boolean {
    val appearance = LocalAppearance.current
    // Only the exact strings dark and light override the system. The value system, any other
    // string, or no Appearance falls through to isSystemInDarkTheme.
    return when (appearance?.theme) {
        "dark" -> true
        "light" -> false
        else -> isSystemInDarkTheme()
    }
}

/**
 * Three named bubbles have fixed light and dark colour pairs. Slate, any unknown name or a missing
 * Appearance uses the theme's secondaryContainer.
 */
@Composable
fun bubbleColor(dark: Boolean): Color = when (LocalAppearance.current?.bubble) {
    "sage" -> if (dark) Color(0xFF283F35) else Color(0xFFDEEEE4)
    "rose" -> if (dark) Color(0xFF4C343C) else Color(0xFFF8E2E7)
    "sky" -> if (dark) Color(0xFF293D55) else Color(0xFFDFECFF)
    else -> MaterialTheme.colorScheme.secondaryContainer
}

@Composable
private fun <T> Choice(title: String, selected: T, options: List<Pair<T, String>>, change: (T) -> Unit) {
    // Open state is remembered per call site, so each Choice menu opens independently of the
    // others.
    var open by remember { mutableStateOf(false) }
    Box {
        OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) {
            Text(title, Modifier.weight(1f))
            // Shows the label whose key equals selected. If none matches, such as a saved model
            // that is no longer listed, the first option's label is shown, so options must not be
            // empty or first() throws.
            Text(options.firstOrNull { it.first == selected }?.second ?: options.first().second)
        }
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // Picking an item closes the menu before passing that item's key to change.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option.second) }, onClick = {
                    open = false
                    change(option.first)
                })
            }
        }
    }
}

@Composable
fun AppearanceControls(appearance: Appearance, models: List<JSONObject>, onModel: (String) -> Unit) {
    // Passing the setter as a method reference means a pick is persisted, published as state and,
    // for language, forwarded to Words in one call.
    Choice(tr("界面语言"), appearance.language, listOf("zh-CN" to tr("简体中文"), "zh-TW" to tr("繁體中文"), "en" to "English"), appearance::language)
    Choice(tr("聊天字号"), appearance.size, listOf(14, 16, 18, 20, 24).map { it to "$it sp" }, appearance::size)
    Choice(tr("气泡颜色"), appearance.bubble, listOf("slate" to tr("雾灰"), "sage" to tr("鼠尾草绿"), "rose" to tr("玫瑰粉"), "sky" to tr("天蓝")), appearance::bubble)
    // The model list always starts with the empty key, so a cleared model still has a label. Each
    // model's id serves as both key and label.
    Choice(
        tr("默认模型"),
        appearance.model,
        listOf("" to tr("跟随后台默认")) + models.map { it.string("id") to it.string("id") },
    ) { value ->
        appearance.model(value)
        // onModel runs after the choice is persisted, so the callback already sees
        // appearance.model updated.
        onModel(value)
    }
    Choice(tr("外观模式"), appearance.theme, listOf("system" to tr("跟随系统"), "light" to tr("浅色"), "dark" to tr("深色")), appearance::theme)
    HorizontalDivider(Modifier.padding(vertical = 4.dp))
}
