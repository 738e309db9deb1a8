package ru.landetec.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import coil3.SingletonImageLoader
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: the app starts under its own Application, with its image loader, theme and bottom bar. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    init {
        StubServer.baseUrl
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithBottomBarAndCounts() {
        val app = compose.activity.application
        assertTrue(app is LandeTecApp)
        // Coil's singleton comes from LandeTecApp.newImageLoader with the no-referrer fetcher.
        val loader = SingletonImageLoader.get(app)
        assertTrue(loader.components.fetcherFactories.any { it.first is OkHttpNoReferrerFetcher.Factory })
        listOf("Главная", "Каталог", "Избранное", "Корзина", "Профиль").forEach {
            compose.onNodeWithText(it).assertExists()
        }
        compose.waitForText("Новинки недели")
    }
}
