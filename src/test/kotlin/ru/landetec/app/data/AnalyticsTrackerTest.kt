package ru.landetec.app.data

import java.time.Duration
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** Job 18: events go out in batches — at 12, 25 s after the first, on background; dwell and heartbeat. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class AnalyticsTrackerTest {
    @Test
    fun batchesAtTwelveAfter25sAndOnBackground_heartbeatStopsInBackground() {
        FakeApi(mapOf("/api/v1/mobile/events/batch" to { _ -> 200 to "{}" })).use { api ->
            val ctx = RuntimeEnvironment.getApplication()
            val scope = TestScope()
            val t = AnalyticsTracker(BuddyRepository(ctx, OkHttpClient()), OnDeviceEngagement(ctx), scope)
            /** Event types of each batch received, once [n] batches have arrived. */
            fun batches(n: Int): List<List<String>> {
                scope.runCurrent()
                repeat(1000) {
                    if (api.requests.size >= n) return api.requests.map { (_, body) ->
                        JSONObject(body).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it).getString("event_type") } }
                    }
                    Thread.sleep(10)
                }
                error("only ${api.requests.size} of $n batches")
            }

            repeat(12) { t.track("e$it") }
            assertEquals(List(12) { "e$it" }, batches(1)[0])

            t.track("a")
            scope.advanceTimeBy(20_000)
            t.track("b") // does not move the deadline set by "a"
            scope.advanceTimeBy(5_001)
            assertEquals(listOf("a", "b"), batches(2)[1])

            t.onForeground()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(3))
            t.onScreenChanged("pdp") // 3 s on home: a dwell
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            t.onScreenChanged("cart") // 1 s on pdp: too short
            t.onBackground()
            assertEquals(listOf("app_open", "dwell", "screen_view", "screen_view"), batches(3)[2])

            t.onForeground()
            scope.advanceTimeBy(60_001) // flushes at 25 s and 55 s, heartbeats at 30 s and 60 s
            t.onBackground()
            assertEquals(listOf("app_open", "engaged_60s", "heartbeat_30s", "heartbeat_30s"), batches(6).drop(3).flatten().sorted())
            scope.advanceTimeBy(120_000)
            t.track("z")
            t.flushNow()
            assertEquals(listOf("z"), batches(7)[6]) // no heartbeat after going to background

            t.onForeground()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(120))
            scope.advanceTimeBy(120_001)
            t.onBackground() // the dwell and the heartbeats cover the same 2 minutes: 3 s + 60 s + 120 s in all
            assertEquals(3, OnDeviceEngagement(ctx).readStreakState().totalMinutesInApp)
        }
    }
}
