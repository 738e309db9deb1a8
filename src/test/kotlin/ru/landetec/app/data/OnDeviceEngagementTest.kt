package ru.landetec.app.data

import android.content.Context
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 4 and 18: the daily streak with its reward tiers; category weights and the local rerank. */
@RunWith(RobolectricTestRunner::class)
class OnDeviceEngagementTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = ctx.getSharedPreferences("landetec_engagement", Context.MODE_PRIVATE)
    private val e = OnDeviceEngagement(ctx)

    private fun DailyStreakState.text() = "$streakDays $activePromoCode $nextMilestoneDays visits=$totalVisits"

    /** The last visit [daysAgo] days back with [streak] days, then the app reads the streak. */
    private fun visit(daysAgo: Long, streak: Int) = prefs.edit()
        .putString("last_visit_date", LocalDate.now().minusDays(daysAgo).toString())
        .putInt("streak_days", streak).commit().let { e.readStreakState().text() }

    @Test
    fun streakGrowsOnNextDayResetsAfterGapAndPicksRewardTier() {
        assertEquals("1 WELCOME10 3 visits=1", e.readStreakState().text())
        assertEquals("1 WELCOME10 3 visits=1", e.readStreakState().text()) // same day: no change
        assertEquals("2 WELCOME10 3 visits=2", visit(1, 1))
        assertEquals("3 BUDDY300 7 visits=3", visit(1, 2))
        assertEquals("6 BUDDY300 7 visits=3", visit(0, 6)) // same day again
        assertEquals("7 GIFT5 14 visits=4", visit(1, 6))
        assertEquals("1 WELCOME10 3 visits=5", visit(2, 9)) // a day missed
        assertTrue(e.markCheckedInToday().checkedInToday)
    }

    private fun weights() = JSONObject(prefs.getString("cat_affinity_json", "{}")!!)
    private fun card(id: Int, cat: String) =
        ProductCardDto(id, "", "", "", 0, null, 0, 1, 0f, 0, "", emptyList(), cat, inCartQty = 0, isFav = false)

    @Test
    fun weightsDecayAndClampThenRerankByPositionPlusWeight() {
        e.recordCategorySignal("Кружки", 10.0)
        e.recordCategorySignal("Тарелки", 1.0)
        assertEquals(9.6, weights().getDouble("кружки"), 1e-9)
        e.recordCategorySignal(" Кружки ", 30.0) // 9.216 + 30 is held at 24
        e.recordCategorySignal("Вазы", -20.0) // held at -6
        e.recordCategorySignal("Лампы", 0.4) // too weak to count as a preference
        val w = weights()
        assertEquals(listOf(24 * 0.96 * 0.96, 0.96 * 0.96 * 0.96, -6 * 0.96, 0.4),
            listOf("кружки", "тарелки", "вазы", "лампы").map { w.getDouble(it) })
        assertEquals(listOf("Кружки", "Тарелки"), e.topPreferredCategories())

        // Base scores 1.4, 1.05, 0.7, 0.35 by position, plus each category's weight.
        val items = listOf(card(1, "Лампы"), card(2, "вазы"), card(3, "Тарелки"), card(4, "КРУЖКИ"))
        assertEquals(listOf(4, 1, 3, 2), e.rerankLocally(items).map { it.id })
        assertEquals(listOf(2, 4), e.rerankLocally(listOf(items[1], items[3])).map { it.id }) // under 3: as is

        repeat(25) { e.recordCategorySignal("k$it", 5.0) }
        assertEquals(24, weights().length()) // only the 24 strongest stay
    }
}
