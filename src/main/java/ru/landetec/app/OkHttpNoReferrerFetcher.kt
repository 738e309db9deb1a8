package ru.landetec.app

import coil3.ImageLoader
import coil3.Uri
import coil3.decode.DataSource
import coil3.decode.ImageSource
import coil3.fetch.FetchResult
import coil3.fetch.Fetcher
import coil3.fetch.SourceFetchResult
import coil3.request.Options
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okio.Buffer

/**
 * Loads http(s) images through the app's shared OkHttpClient (its cache and timeouts) and sends no
 * Referer header.
 */
class OkHttpNoReferrerFetcher(
    private val uri: Uri,
    private val options: Options,
    private val client: OkHttpClient,
) : Fetcher {
    override suspend fun fetch(): FetchResult = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(uri.toString()).removeHeader("Referer").build()
        client.newCall(request).execute().use { resp ->
            // A failed reply becomes an error result in Coil instead of a broken image.
            check(resp.isSuccessful) { "HTTP ${resp.code} для $uri" }
            SourceFetchResult(
                source = ImageSource(Buffer().write(resp.body.bytes()), options.fileSystem),
                mimeType = resp.header("Content-Type"),
                dataSource = if (resp.cacheResponse != null) DataSource.DISK else DataSource.NETWORK,
            )
        }
    }

    class Factory(private val client: OkHttpClient) : Fetcher.Factory<Uri> {
        override fun create(data: Uri, options: Options, imageLoader: ImageLoader): Fetcher? =
            if (data.scheme == "http" || data.scheme == "https") OkHttpNoReferrerFetcher(data, options, client) else null
    }
}
