/*
 * Hosts the Compose UI by building the repository and engagement objects on the shared application
 * HTTP client, then remembering one BuddyStore and rendering LandeTecRootShell inside the theme.
 * The store's state decides dark mode, which both the theme and the system bar styling follow.
 * Lifecycle ON_START and ON_STOP events are forwarded to the store so it learns when the app
 * enters the foreground or the background.
 */
package ru.landetec.app

import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import ru.landetec.app.data.BuddyRepository
import ru.landetec.app.data.OnDeviceEngagement
import ru.landetec.app.state.BuddyStore
import ru.landetec.app.ui.theme.LandeTecTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent bars for the first frame; the LaunchedEffect below replaces these styles
        // once the effective theme is known.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
            navigationBarStyle = SystemBarStyle.auto(
                android.graphics.Color.TRANSPARENT,
                android.graphics.Color.TRANSPARENT,
            ),
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the system may otherwise draw a translucent scrim behind the transparent
            // navigation bar.
            window.isNavigationBarContrastEnforced = false
        }

        // Assumes the manifest declares LandeTecApp as the application class, otherwise this
        // cast throws.
        val app = application as LandeTecApp
        val appContext = applicationContext
        val httpClient = app.httpClient
        // Repo and engagement are created on each onCreate, so a recreated activity gets new
        // instances while the HTTP client stays the app-wide one.
        val repo = BuddyRepository(appContext, httpClient)
        val engagement = OnDeviceEngagement(appContext)
        setContent {
            val scope = rememberCoroutineScope()
            // remember keeps a single store across recompositions, and the scope passed to it is
            // cancelled when this composition is disposed.
            val store = remember { BuddyStore(repo, engagement, scope) }
            val appState by store.state.collectAsState()
            // A non-null darkThemeOverride wins and null falls back to the system setting, e.g. an
            // override of false on a dark system gives a light UI.
            val isDark = appState.darkThemeOverride ?: isSystemInDarkTheme()
            val lifecycleOwner = LocalLifecycleOwner.current

            // Стиль системных панелей следует за текущей темой.
            LaunchedEffect(isDark) {
                val navStyle =
                    if (isDark) {
                        SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                    } else {
                        SystemBarStyle.light(
                            android.graphics.Color.TRANSPARENT,
                            android.graphics.Color.TRANSPARENT,
                        )
                    }
                enableEdgeToEdge(statusBarStyle = navStyle, navigationBarStyle = navStyle)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }
            }
            // Сообщаем хранилищу о переходе приложения на передний и задний план (ON_START / ON_STOP).
            DisposableEffect(lifecycleOwner, store) {
                val obs =
                    LifecycleEventObserver { _, event ->
                        when (event) {
                            Lifecycle.Event.ON_START -> store.onAppForeground()
                            Lifecycle.Event.ON_STOP -> store.onAppBackground()
                            else -> Unit
                        }
                    }
                lifecycleOwner.lifecycle.addObserver(obs)
                onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
            }
            LandeTecTheme(darkThemeOverride = appState.darkThemeOverride) {
                LandeTecRootShell(store = store)
            }
        }
    }
}
