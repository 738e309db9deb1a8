/*
 * Collects analytics events into an in-memory queue, sends them in batches through repo, and also
 * reports most of them to AppMetrica, while tracking foreground time and per-screen dwell.
 * onForeground starts the dwell clock and a 30-second heartbeat coroutine. onScreenChanged and
 * onBackground close out the current screen's dwell before switching screens or stopping. Each
 * track call builds a JSON event, appends it to a queue capped at 45, then either flushes at 12
 * events or schedules a flush 25 seconds later. Engagement receives foreground time from both
 * heartbeat ticks and dwell records, and heartbeatCountedMs keeps the two from overlapping.
 */
package ru.landetec.app.data

import android.os.SystemClock
import io.appmetrica.analytics.AppMetrica
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

class AnalyticsTracker(
    private val repo: BuddyRepository,
    private val engagement: OnDeviceEngagement,
    private val scope: CoroutineScope,
) {
    /**
     * Touched only inside track, which is synchronized, and inside flushNow's synchronized block;
     * the heartbeat and flush coroutines reach it only through those methods.
     */
    private val queue = ArrayList<JSONObject>(32)
    private var flushJob: Job? = null

    /** Активное время в приложении (не background). */
    private var sessionActiveSec = 0
    private var foregroundStartMs = 0L
    private var currentScreen = "home"
    private var heartbeatJob: Job? = null
    /** Foreground time the heartbeat has already given to engagement since the clock last restarted. */
    private var heartbeatCountedMs = 0L
    /**
     * Nothing resets this, so engaged_60s is sent at most once per tracker instance.
     */
    private var sentEngaged60 = false

    fun onForeground() {
        foregroundStartMs = SystemClock.elapsedRealtime()
        track("app_open", screen = currentScreen)
        startHeartbeat()
    }

    fun onBackground() {
        heartbeatJob?.cancel()
        heartbeatJob = null
        recordCurrentDwell()
        flushNow()
    }

    private fun startHeartbeat() {
        heartbeatJob?.cancel()
        heartbeatJob = scope.launch {
            while (isActive) {
                delay(30_000)
                sessionActiveSec += 30
                engagement.addForegroundDwell(30_000)
                heartbeatCountedMs += 30_000
                track("heartbeat_30s", dwellMs = 30_000, screen = currentScreen, extra = mapOf("active_sec" to sessionActiveSec))
                if (!sentEngaged60 && sessionActiveSec >= 60) {
                    sentEngaged60 = true
                    track("engaged_60s", screen = currentScreen)
                }
            }
        }
    }

    fun onScreenChanged(screenName: String) {
        if (screenName == currentScreen) return
        recordCurrentDwell()
        currentScreen = screenName
        foregroundStartMs = SystemClock.elapsedRealtime()
        track("screen_view", screen = screenName)
    }

    private fun recordCurrentDwell() {
        // Zero means onForeground has not run yet, so there is no start time to measure from.
        if (foregroundStartMs <= 0) return
        // Время на экране ограничено 10 минутами; короткие визиты (< 2.5 с) не учитываются.
        val dwell = (SystemClock.elapsedRealtime() - foregroundStartMs).coerceIn(0, 600_000)
        // Restarting the clock keeps the same interval from being counted twice. Engagement gets only
        // the part the heartbeat has not already added.
        foregroundStartMs = SystemClock.elapsedRealtime()
        // Example: 70 s on one screen with two heartbeat ticks gives 70000 - 60000 = 10000 ms
        // still owed to engagement.
        val uncounted = dwell - heartbeatCountedMs
        heartbeatCountedMs = 0
        if (dwell >= 2500) {
            engagement.addForegroundDwell(uncounted)
            track(if (currentScreen == "pdp") "pdp_dwell" else "dwell", dwellMs = dwell.toInt(), screen = currentScreen)
        }
    }

    @Synchronized
    fun track(
        eventType: String,
        productId: Int? = null,
        queryText: String? = null,
        recSource: String? = null,
        dwellMs: Int? = null,
        screen: String? = currentScreen,
        extra: Map<String, Any>? = null,
    ) {
        // Text fields are cut to fixed lengths, and null or blank fields are left out, so the
        // event holds event_type plus only what was given.
        val obj = JSONObject().apply {
            put("event_type", eventType)
            if (productId != null) put("product_id", productId)
            if (!queryText.isNullOrBlank()) put("query_text", queryText.take(80))
            if (!recSource.isNullOrBlank()) put("rec_source", recSource.take(48))
            if (dwellMs != null) put("dwell_ms", dwellMs)
            if (!screen.isNullOrBlank()) put("screen", screen.take(40))
            if (extra != null && extra.isNotEmpty()) {
                put("meta", JSONObject().apply { extra.forEach { (k, v) -> put(k, v) } })
            }
        }
        // В очереди не больше 45 событий: самое старое вытесняется.
        if (queue.size >= 45) queue.removeAt(0)
        queue.add(obj)
        // Показы в AppMetrica не отправляются.
        if (eventType != "impression") {
            runCatching {
                val params = mutableMapOf<String, Any>()
                if (productId != null) params["product_id"] = productId
                if (!queryText.isNullOrBlank()) params["query"] = queryText.take(64)
                if (!recSource.isNullOrBlank()) params["rec_source"] = recSource.take(36)
                if (dwellMs != null) params["dwell_ms"] = dwellMs
                if (!screen.isNullOrBlank()) params["screen"] = screen.take(32)
                // Extra keys are merged flat here and can overwrite the fixed parameter names,
                // whereas the queued event nests them under meta.
                extra?.forEach { (k, v) -> params[k] = v }
                if (params.isEmpty()) {
                    AppMetrica.reportEvent(eventType)
                } else {
                    AppMetrica.reportEvent(eventType, params)
                }
            }
        }
        // scheduleFlush does not restart a timer that is already running, so events queued later
        // are all covered by one pending 25 s flush.
        if (queue.size >= 12) flushNow() else scheduleFlush()
    }

    private fun scheduleFlush() {
        if (flushJob?.isActive == true) return
        flushJob = scope.launch {
            delay(25_000)
            flushNow()
        }
    }

    fun flushNow() {
        val batch: JSONArray
        synchronized(this) {
            // The copy and the clear happen under the same lock as track, so no event can be added
            // between them.
            if (queue.isEmpty()) return
            batch = JSONArray().apply { queue.forEach { put(it) } }
            queue.clear()
        }
        flushJob?.cancel()
        flushJob = null
        // The send runs outside the lock, and runCatching discards a failure; the queue is already
        // cleared, so a failed batch is not requeued.
        scope.launch {
            runCatching { repo.sendEventsBatch(batch) }
        }
    }
}
