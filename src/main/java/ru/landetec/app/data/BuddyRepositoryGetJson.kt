/*
 * Performs an authenticated JSON GET through the repository's client and returns the parsed body,
 * turning any unsuccessful response into an IllegalStateException.
 */
package ru.landetec.app.data

import okhttp3.Request
import org.json.JSONObject

suspend fun BuddyRepository.getJson(url: String): JSONObject {
        val req = Request.Builder()
            .url(url)
            .header("X-BM-Session", getSessionId())
            .header("X-BM-Client", "android")
            .header("User-Agent", "LandeTecAndroid/1.0.0")
            .header("Accept", "application/json")
            .get()
            .build()
        // use closes the response even when the error branch throws.
        client.newCall(req).execute().use { resp ->
            val raw = resp.body.string()
            if (!resp.isSuccessful) {
                // A non-JSON or blank error body falls back to the status-code message, e.g.
                // "Ошибка сервера (502)".
                val detail = runCatching { JSONObject(raw).optString("detail") }.getOrNull()
                throw IllegalStateException(detail?.takeIf { it.isNotBlank() } ?: "Ошибка сервера (${resp.code})")
            }
            return JSONObject(raw)
        }
    }
