package ru.landetec.app.data

import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

// Returns the cached product JSON if it is younger than 15 minutes and parses cleanly.
internal suspend fun BuddyRepository.readCachedJson(cacheFile: File, nowMs: Long): JSONObject? {
    // A modification time later than nowMs gives a negative age, so that file counts as fresh.
    if (!cacheFile.exists() || (nowMs - cacheFile.lastModified()) >= 900_000L) return null
    // A corrupt or partly written file yields null, so it counts as a cache miss.
    return runCatching { JSONObject(cacheFile.readText(Charsets.UTF_8)) }.getOrNull()
}
