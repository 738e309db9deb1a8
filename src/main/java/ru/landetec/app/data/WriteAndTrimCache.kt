/*
 * Writes fresh JSON to its cache file, then trims pdpCacheDir to the 40 newest files, returning
 * any I/O failure inside the Result.
 */
package ru.landetec.app.data

import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

internal suspend fun BuddyRepository.writeAndTrimCache(
    cacheFile: File,
    fresh: JSONObject,
): Result<Unit> = runCatching {
    cacheFile.writeText(fresh.toString(), Charsets.UTF_8)
    val stale = pdpCacheDir.listFiles()
        .orEmpty()
        .sortedWith(FileLastModifiedDescComparator())
    // Keep only the 40 most recently modified cache files.
    if (stale.size > 40) {
        // With 43 files, this deletes the three oldest at indexes 40 to 42.
        stale.drop(40).forEach { it.delete() }
    }
    Unit
}
