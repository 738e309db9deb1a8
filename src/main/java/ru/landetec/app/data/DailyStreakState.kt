/*
 * Tracks a daily visit streak, the active promo and in-app activity counters.
 */
package ru.landetec.app.data

/**
 * Defaults give a starting state: one streak day and one visit, not yet checked in, the welcome
 * promo, and zero likes and minutes.
 */
data class DailyStreakState(
    val streakDays: Int = 1,
    val totalVisits: Int = 1,
    val checkedInToday: Boolean = false,
    val activePromoCode: String = "WELCOME10",
    val activePromoLabel: String = "−10% на первый заказ",
    val nextMilestoneDays: Int = 3,
    val swipeLikesCount: Int = 0,
    val totalMinutesInApp: Int = 0
)
