package ru.landetec.app

import android.content.Context
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import org.robolectric.RuntimeEnvironment

/** Waits until a node with this text (or content description) is in the tree. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) {
    waitUntil(timeoutMs) {
        (this as SemanticsNodeInteractionsProvider)
            .onAllNodes(hasText(text, substring) or hasContentDescription(text, substring), useUnmergedTree = true)
            .fetchSemanticsNodes().isNotEmpty()
    }
}

/** The X-BM-Session id the app under test sends (kept in its prefs). */
fun appSession(): String =
    RuntimeEnvironment.getApplication()
        .getSharedPreferences("landetec_prefs", Context.MODE_PRIVATE)
        .getString("bm_sid", null) ?: error("the app has made no request yet")
