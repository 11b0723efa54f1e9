/*
 * Hosts the Compose UI in one activity. It gets the ChatState and AppUpdates view models and wraps
 * the app in a configuration whose locale comes from the chosen language. It also keeps the system
 * bar icons matched to the theme. Lifecycle callbacks run the update check on every start and tell
 * DongApp whether the activity is resumed.
 */
package com.solmedex.app

import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import java.util.Locale

class MainActivity : ComponentActivity() {
    private val updates by lazy { ViewModelProvider(this)[AppUpdates::class.java] }
    // Named apart from Activity.setVisible, which the setter would otherwise clash with.
    @set:JvmName("setForeground") private var visible by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val chats = ViewModelProvider(this)[ChatState::class.java]
        setContent {
            val baseConfiguration = LocalConfiguration.current
            // A copy of the current configuration with the locale replaced, so the provided
            // resources resolve strings in that language.
            val configuration = Configuration(baseConfiguration).apply {
                setLocale(Locale.forLanguageTag(chats.appearance.language))
            }
            // Resources are rebuilt only when the configuration value changes.
            val resources = remember(configuration) { createConfigurationContext(configuration).resources }
            CompositionLocalProvider(
                LocalAppearance provides chats.appearance,
                LocalConfiguration provides configuration,
                LocalResources provides resources,
            ) {
                val dark = appDark()
                // Runs after every successful composition, so the bar icons follow changes to
                // dark.
                SideEffect {
                    WindowCompat.getInsetsController(window, window.decorView).apply {
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                }
                DongApp(chats, updates, visible)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        updates.check()
    }

    override fun onResume() {
        super.onResume()
        visible = true
    }

    override fun onPause() {
        visible = false
        super.onPause()
    }
}
