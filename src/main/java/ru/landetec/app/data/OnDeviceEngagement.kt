/*
 * Keeps per-device engagement statistics in one private SharedPreferences file: a streak of
 * consecutive visit days, a check-in date, total foreground time, a swipe-like counter and
 * decaying weights per category. readStreakState is the entry point that counts each new calendar
 * day as a visit and picks a promo tier from the streak. recordCategorySignal writes category
 * weights as JSON, and topPreferredCategories and rerankLocally read them back through
 * loadAffinityMap. Each write uses apply(), so it is asynchronous and is not serialized across
 * concurrent callers.
 */
package ru.landetec.app.data

import android.content.Context
import android.content.SharedPreferences
import java.time.LocalDate
import java.util.Locale
import org.json.JSONObject

/** Локальная статистика: серия ежедневных визитов, время в приложении, свайп-лайки и веса категорий. */
class OnDeviceEngagement(context: Context) {
    /**
     * Every method reads and writes this single store, so the key names below must stay consistent
     * between them.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences("landetec_engagement", Context.MODE_PRIVATE)

    fun readStreakState(): DailyStreakState {
        val today = LocalDate.now()
        val lastStr = prefs.getString("last_visit_date", null)
        var streak = prefs.getInt("streak_days", 0)
        var visits = prefs.getInt("total_visits", 0)
        val checkedDay = prefs.getString("checkin_date", null)
        val checkedToday = checkedDay == today.toString()

        // Only the first read on a new calendar day changes the stored streak and visit counts, so
        // repeated reads on the same day are idempotent.
        if (lastStr != today.toString()) {
            val parsed = lastStr?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // If the last visit was yesterday and the streak was 4, the streak becomes 5; a gap of
            // two days, or a missing or unparseable date, resets it to 1.
            streak = if (parsed == null) 1 else if (parsed.plusDays(1) == today) (streak + 1).coerceAtLeast(1) else 1
            visits += 1
            prefs.edit()
                .putString("last_visit_date", today.toString())
                .putInt("streak_days", streak)
                .putInt("total_visits", visits)
                .apply()
        } else {
            // On the same day the stored value is left untouched, but the returned value is never
            // below 1.
            if (streak < 1) {
                streak = 1
            }
        }

        // Promo tiers: a streak of 1–2 gives the 3-day target, 3–6 gives 7, and 7 or more gives
        // 14.
        val (promoCode, promoLabel, nextMilestone) =
            when {
                streak >= 7 ->
                    Triple(
                        "GIFT5",
                        "−5% бонус постоянного покупателя",
                        14
                    )
                streak >= 3 ->
                    Triple(
                        "BUDDY300",
                        "−300 ₽ при заказе от 2 500 ₽",
                        7
                    )
                else ->
                    Triple(
                        "WELCOME10",
                        "−10% на первый заказ",
                        3
                    )
            }

        // Minutes are truncated by integer division, so 119,999 ms reports as 1 minute.
        return DailyStreakState(
            streakDays = streak,
            totalVisits = maxOf(visits, 1),
            checkedInToday = checkedToday,
            activePromoCode = promoCode,
            activePromoLabel = promoLabel,
            nextMilestoneDays = nextMilestone,
            swipeLikesCount = prefs.getInt("swipe_likes_count", 0),
            totalMinutesInApp = (prefs.getLong("total_dwell_ms", 0L) / 60_000L).toInt()
        )
    }

    /**
     * Only the check-in date is stored here; the re-read then reports checkedInToday as true.
     */
    fun markCheckedInToday(): DailyStreakState {
        prefs.edit().putString("checkin_date", LocalDate.now().toString()).apply()
        return readStreakState()
    }

    /** Накапливает время, проведённое в приложении на переднем плане. */
    fun addForegroundDwell(deltaMs: Long) {
        // Zero or negative deltas are ignored, so the running total never decreases.
        if (deltaMs <= 0L) return
        val cur = prefs.getLong("total_dwell_ms", 0L)
        prefs.edit().putLong("total_dwell_ms", cur + deltaMs).apply()
    }

    /** Увеличивает локальный счётчик свайп-лайков. */
    fun recordSwipeLike() {
        val cur = prefs.getInt("swipe_likes_count", 0)
        prefs.edit().putInt("swipe_likes_count", cur + 1).apply()
    }

    /**
     * Only weights above 0.5 are returned, sorted by weight; keys without a saved display name
     * come back in lowercase.
     */
    fun topPreferredCategories(limit: Int = 5): List<String> {
        // Исходные имена категорий по нормализованному ключу.
        val nameMap: Map<String, String> = runCatching {
            val json = prefs.getString("cat_affinity_names_json", null) ?: "{}"
            val o = JSONObject(json)
            buildMap {
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    put(k, o.optString(k, k))
                }
            }
        }.getOrElse { emptyMap() }
        return loadAffinityMap().entries
            .filter { it.value > 0.5 }
            .sortedByDescending { it.value }
            .take(limit)
            .map { nameMap[it.key] ?: it.key }
    }

    /**
     * Обновляет локальный вес категории: прежние веса затухают, значения ограничены
     * диапазоном [-6, 24], сохраняются 24 категории с наибольшим по модулю весом.
     */
    fun recordCategorySignal(categoryName: String, delta: Double) {
        val resolved = categoryName.trim()
        val key = resolved.lowercase(Locale.ROOT)
        if (key.isEmpty()) return
        // Existing weights shrink by 4% on each signal, so a weight of 10 becomes 9.6 before the
        // new delta is added to its own key.
        val map = loadAffinityMap().mapValues { (_, v) -> (v * 0.96).coerceIn(-6.0, 24.0) }.toMutableMap()
        map[key] = ((map[key] ?: 0.0) + delta).coerceIn(-6.0, 24.0)
        // After the update, only the 24 entries with the largest absolute weight are kept, so
        // strong negative weights also survive.
        val trimmed = map.entries.sortedByDescending { kotlin.math.abs(it.value) }.take(24)
        val o = JSONObject()
        trimmed.forEach { o.put(it.key, it.value) }
        val namesRaw = prefs.getString("cat_affinity_names_json", "{}")
        val names =
            runCatching { JSONObject(namesRaw ?: "{}") }.getOrElse { JSONObject() }
        names.put(key, resolved)
        prefs.edit()
            .putString("cat_affinity_json", o.toString())
            .putString("cat_affinity_names_json", names.toString())
            .apply()
    }

    /** Переупорядочивает карточки по исходной позиции и локальному весу категории из `cat_affinity_json`. */
    fun rerankLocally(items: List<ProductCardDto>): List<ProductCardDto> {
        // Lists of fewer than three items are returned unchanged.
        if (items.size < 3) return items
        val affinity = loadAffinityMap()
        if (affinity.isEmpty()) return items
        return items.mapIndexed { index, dto ->
            val cat = dto.categoryName.trim().lowercase(Locale.ROOT)
            val bonus = affinity[cat] ?: 0.0
            // Earlier items get a larger base score: in a list of 10, the first gets 3.5 and the
            // last gets 0.35, so a bonus of 3.15 moves the last item level with the first.
            val baseScore = (items.size - index) * 0.35
            dto to (baseScore + bonus)
        }.sortedByDescending { it.second }.map { it.first }
    }

    /**
     * A missing or malformed JSON value yields an empty map, and a non-numeric value reads as 0.0.
     */
    private fun loadAffinityMap(): Map<String, Double> {
        val raw = prefs.getString("cat_affinity_json", null) ?: return emptyMap()
        return runCatching {
            val j = JSONObject(raw)
            buildMap {
                val it = j.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    put(k, j.optDouble(k, 0.0))
                }
            }
        }.getOrElse { emptyMap() }
    }
}
