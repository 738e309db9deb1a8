/*
 * Application class that owns one lazily built OkHttp client and hands it to Coil as the singleton
 * image loader's network fetcher, so image downloads share its timeouts and HTTP cache. onCreate
 * optionally turns on AppMetrica analytics, and Coil calls newImageLoader when the singleton
 * loader is first needed.
 */
package ru.landetec.app

import android.app.Application
import android.content.Context
import coil3.ComponentRegistry
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.disk.DiskCache
import coil3.memory.MemoryCache
import coil3.request.crossfade
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okio.Path.Companion.toOkioPath

class LandeTecApp : Application(), SingletonImageLoader.Factory {

    /** Общий клиент: кэш ответов и таймауты. */
    val httpClient: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .cache(Cache(File(cacheDir, "bm_http_cache"), 25L * 1024 * 1024))
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(18, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .build()
    }

    override fun onCreate() {
        super.onCreate()
        val key = "YOUR_APPMETRICA_API_KEY"
        // Analytics setup runs only for a non-blank key, and runCatching discards any exception so
        // a failed activation does not stop app start.
        if (key.isNotBlank()) {
            runCatching {
                val config = AppMetricaConfig
                    .newConfigBuilder(key)
                    .withCrashReporting(true)
                    .withSessionTimeout(30)
                    .build()
                AppMetrica.activate(this, config)
                // Автоматическое отслеживание смены Activity.
                AppMetrica.enableActivityAutoTracking(this)
            }
        }
    }

    override fun newImageLoader(context: Context): ImageLoader {
        // Registered for Uri so network image URIs go through this fetcher, reusing the lazy
        // httpClient above, which is built on its first access.
        val networkFetcherFactory = OkHttpNoReferrerFetcher.Factory(httpClient)
        val components = ComponentRegistry.Builder()
            .add(networkFetcherFactory, Uri::class)
            .build()
        return ImageLoader.Builder(context)
            .components(components)
            .memoryCache {
                MemoryCache.Builder()
                    .maxSizePercent(context, 0.25)
                    .build()
            }
            .diskCache {
                DiskCache.Builder()
                    .directory(File(cacheDir, "bm_img_cache").toOkioPath())
                    .maxSizeBytes(150L * 1024 * 1024)
                    .build()
            }
            .crossfade(180)
            .build()
    }
}
