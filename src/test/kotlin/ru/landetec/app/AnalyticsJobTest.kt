package ru.landetec.app

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Job 18: what the user does is queued as events, and going to background sends them to the server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class AnalyticsJobTest {
    init {
        StubServer.baseUrl
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun sent() = stubEvents().map { e -> e.getString("event_type") + ":" + e.optString("screen") }

    @Test
    fun actionsReachTheServerWhenTheAppGoesToBackground() {
        compose.waitForText("В корзину")
        compose.onAllNodesWithText("В корзину")[0].performClick()
        compose.waitForText("1\u00A0шт.")
        compose.onNodeWithText("Каталог").performClick()
        compose.waitForIdle()
        assertEquals(emptyList<String>(), sent()) // queued, not yet sent
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.waitUntil(10_000) {
            sent().containsAll(listOf("app_open:home", "add_to_cart:home", "screen_view:tab_catalog"))
        }
    }
}
