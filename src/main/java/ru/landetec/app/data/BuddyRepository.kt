/*
 * Wraps the shop's mobile JSON API and the app's locally stored settings. Every network call goes
 * through getJson or postJson. Both run on the IO dispatcher, attach the session header from
 * getSessionId and turn a failed status into an exception. The returned JSONObject is then mapped
 * into DTOs by the private parse helpers, which fall back to defaults for missing fields. The home
 * response is also written raw to a file so that loadCachedHome can parse the last copy without
 * the network. Product detail responses are kept per slug in a cache directory, which setCartQty,
 * toggleFavorite and submitCheckout empty after they succeed.
 */
package ru.landetec.app.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * The injected client is used unchanged for every request, so timeouts and interceptors are
 * whatever the caller configured; the only other state is the preferences file and the two cache
 * locations below.
 */
class BuddyRepository(
    private val context: Context,
    val client: OkHttpClient,
) {
    /**
     * All saved settings and the session ID share this private preferences file; each setter uses
     * apply(), so later reads see the value at once while the disk write happens in the
     * background.
     */
    private val prefs = context.getSharedPreferences("landetec_prefs", Context.MODE_PRIVATE)
    /**
     * Holds the raw home response as last received; loadCachedHome returns null when this file is
     * missing or cannot be parsed.
     */
    private val homeCacheFile = File(context.filesDir, "home_cache_v5.json")
    /**
     * Created at construction so that cache writes find the directory; dropPdpCache deletes the
     * files inside it but keeps the directory itself.
     */
    val pdpCacheDir: File = File(context.cacheDir, "pdp_ttl_cache").apply { mkdirs() }
    /**
     * Content type for every request body sent by postJson.
     */
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * Reads the categories bundled in the app assets. A missing asset, malformed JSON or a
     * non-object entry all yield an empty list instead of an exception, and an absent departments
     * key gives an empty list through parseDepartments.
     */
    fun loadBundledCategories(): List<DepartmentDto> = runCatching {
        val json = context.assets.open("categories_seed.json").bufferedReader().use { it.readText() }
        parseDepartments(JSONObject(json).optJSONArray("departments"))
    }.getOrDefault(emptyList())

    /**
     * Base for every endpoint, overridable through a JVM system property. Trailing slashes are
     * trimmed because every path is appended starting with '/', so a base ending in '/' would
     * otherwise produce '//api'.
     */
    private val baseUrl: String = System.getProperty("landetec.baseUrl", "https://shop.example").trimEnd('/')

    /**
     * Synchronized so that two first-time callers on different threads cannot each generate and
     * store a different ID; the second caller sees the first one's value because apply() updates
     * the in-memory preferences immediately.
     */
    @Synchronized
    fun getSessionId(): String {
        val existing = prefs.getString("bm_sid", null)
        // A blank value, or one shorter than 16 characters, is treated as absent and replaced. A
        // generated ID is a random UUID without dashes, which is 32 hex characters, so it always
        // passes this check on later calls.
        if (!existing.isNullOrBlank() && existing.length >= 16) return existing
        val sid = UUID.randomUUID().toString().replace("-", "")
        prefs.edit().putString("bm_sid", sid).apply()
        return sid
    }

    /**
     * The default applies until setSavedCity has been called; the elvis only satisfies the
     * nullable return type of getString.
     */
    fun getSavedCity(): String = prefs.getString("pvz_city", "Москва") ?: "Москва"
    fun setSavedCity(value: String) {
        prefs.edit().putString("pvz_city", value).apply()
    }

    fun getSavedPvzId(): String = prefs.getString("pvz_id", "OZ-MSK-001") ?: "OZ-MSK-001"
    fun setSavedPvzId(value: String) {
        prefs.edit().putString("pvz_id", value).apply()
    }

    /**
     * Both replacements shorten the pickup-point tag in the returned text only; the stored value
     * is left as saved, so the rewrite runs again on every read.
     */
    fun getSavedPvzAddress(): String {
        val raw = prefs.getString("pvz_addr", "Пункт выдачи · Бесплатно") ?: "Пункт выдачи · Бесплатно"
        return raw.replace("(ПВЗ Ozon)", "(ПВЗ)").replace("ПВЗ Ozon", "ПВЗ")
    }
    fun setSavedPvzAddress(value: String) {
        prefs.edit().putString("pvz_addr", value).apply()
    }

    /**
     * Three states: null when no key is stored, otherwise the stored flag. The false fallback of
     * getBoolean is never reached because contains is checked first.
     */
    fun getDarkThemeOverride(): Boolean? =
        if (prefs.contains("dark_mode")) prefs.getBoolean("dark_mode", false) else null

    /**
     * Null removes the key instead of storing false, so getDarkThemeOverride returns null again
     * afterwards.
     */
    fun setDarkThemeOverride(value: Boolean?) {
        if (value == null) {
            prefs.edit().remove("dark_mode").apply()
        } else {
            prefs.edit().putBoolean("dark_mode", value).apply()
        }
    }

    /**
     * Takes a full URL, unlike postJson, which takes a path. The blocking OkHttp call runs on the
     * IO dispatcher. The body is read as text before the status check so that an error response
     * can supply its own message.
     */
    private suspend fun getJson(url: String): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .header("X-BM-Session", getSessionId())
            .header("X-BM-Client", "android")
            .header("User-Agent", "LandeTecAndroid/1.0.0")
            .header("Accept", "application/json")
            .get()
            .build()
        // use closes the response even when error() throws below.
        client.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) {
                // On a failed status, the server's detail field becomes the exception message. A
                // non-JSON body or a blank detail falls back to the generic text with the code;
                // for example, a 502 with an HTML page gives 'Ошибка запроса (502)'. error()
                // throws IllegalStateException, which reaches the caller of the suspend function.
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                error(detail?.takeIf { it.isNotBlank() } ?: "Ошибка запроса (${resp.code})")
            }
            // A success status whose body is not a JSON object throws JSONException here.
            JSONObject(text)
        }
    }

    /**
     * Uses the same headers and error handling as getJson, but the URL is baseUrl plus the given
     * path, and the object is sent as a UTF-8 JSON body.
     */
    private suspend fun postJson(path: String, body: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .header("X-BM-Session", getSessionId())
            .header("X-BM-Client", "android")
            .header("User-Agent", "LandeTecAndroid/1.0.0")
            .header("Accept", "application/json")
            .post(body.toString().toRequestBody(jsonMedia))
            .build()
        client.newCall(request).execute().use { resp ->
            val text = resp.body.string()
            if (!resp.isSuccessful) {
                val detail = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                error(detail?.takeIf { it.isNotBlank() } ?: "Ошибка запроса (${resp.code})")
            }
            JSONObject(text)
        }
    }

    /**
     * The return inside runCatching leaves the function directly because runCatching is inline.
     * Read or parse errors become null instead of an exception. The file read is not moved to the
     * IO dispatcher, so it runs on the caller's thread.
     */
    fun loadCachedHome(): HomePayload? = runCatching {
        if (!homeCacheFile.exists()) return null
        parseHomePayload(JSONObject(homeCacheFile.readText(Charsets.UTF_8)))
    }.getOrNull()

    /**
     * A failed request throws inside getJson before anything is written, so the cache file keeps
     * its previous contents.
     */
    suspend fun fetchHome(): HomePayload {
        val j = getJson("$baseUrl/api/v1/mobile/home")
        withContext(Dispatchers.IO) {
            // The raw JSON is stored rather than the parsed payload, so loadCachedHome goes
            // through the same parseHomePayload. A failed write is ignored, and the fresh result
            // is still returned.
            runCatching { homeCacheFile.writeText(j.toString(), Charsets.UTF_8) }
        }
        return parseHomePayload(j)
    }

    /**
     * Missing keys fall back to defaults: an absent session_id uses the local session ID, and
     * absent lists become empty, so a partial response still yields a complete payload. An array
     * element that is not an object makes getJSONObject throw.
     */
    private fun parseHomePayload(j: JSONObject): HomePayload = HomePayload(
        sessionId = j.optString("session_id", getSessionId()),
        cartCount = j.optInt("cart_count", 0),
        favCount = j.optInt("fav_count", 0),
        deliveryBanner = j.optString("delivery_banner", "Выбор ПВЗ · Бесплатная доставка 0 ₽"),
        ozonDeliveryEnv = j.optString("ozon_delivery_env", "sandbox"),
        recMode = j.optString("rec_mode", "cold"),
        seller = parseSeller(j.optJSONObject("seller")),
        appVersion = parseAppVersion(j.optJSONObject("app_version")),
        adConfig = parseAdConfig(j.optJSONObject("ad_config")),
        stories = parseStories(j.optJSONArray("stories")),
        departments = parseDepartments(j.optJSONArray("departments")),
        promos = parsePromos(j.optJSONArray("promos")),
        personalFeed = parseCards(j.optJSONArray("personal_feed")),
        kits = parseCards(j.optJSONArray("kits")),
        hits = parseCards(j.optJSONArray("hits")),
    )

    /** Бесконечная лента каталога. */
    suspend fun fetchInfiniteFeed(
        page: Int,
        seed: Int,
        prefCats: List<String>,
        excludeIds: List<Int>,
    ): InfiniteFeedPageDto {
        // page and seed are sent on every request; per_page is fixed at 20.
        val url = "$baseUrl/api/v1/mobile/feed".toHttpUrl().newBuilder()
            .addQueryParameter("page", page.toString())
            .addQueryParameter("per_page", "20")
            .addQueryParameter("seed", seed.toString())
        // Only the first five preferred categories are sent, comma-joined; for example,
        // [a,b,c,d,e,f] becomes 'a,b,c,d,e'.
        if (prefCats.isNotEmpty()) {
            url.addQueryParameter("pref_cats", prefCats.take(5).joinToString(","))
        }
        if (excludeIds.isNotEmpty()) {
            // takeLast keeps the end of the list, so with 100 IDs only those at positions 41 to
            // 100 are sent. An empty list omits the parameter entirely.
            url.addQueryParameter("exclude_ids", excludeIds.takeLast(60).joinToString(","))
        }
        val j = getJson(url.build().toString())
        // has_more defaults to true, so a response without it lets paging continue; a missing page
        // echoes the requested page number.
        return InfiniteFeedPageDto(
            page = j.optInt("page", page),
            hasMore = j.optBoolean("has_more", true),
            adConfig = parseAdConfig(j.optJSONObject("ad_config")),
            nativeSlot = parseNativeSlot(j.optJSONObject("native_slot")),
            items = parseCards(j.optJSONArray("items")),
        )
    }

    /**
     * A missing ad_config object yields AdConfigDto's own defaults, while a present object with
     * missing keys uses the fallbacks written here. These are two separate sets of defaults, so
     * changing one does not change the other.
     */
    private fun parseAdConfig(a: JSONObject?): AdConfigDto {
        if (a == null) return AdConfigDto()
        return AdConfigDto(
            rsyaEnabled = a.optBoolean("rsya_enabled", false),
            androidNativeUnitId = a.optString("android_native_unit_id", ""),
            firstSlotAfter = a.optInt("first_slot_after", 12),
            slotInterval = a.optInt("slot_interval", 16),
            suppressIfCartNonEmpty = a.optBoolean("suppress_if_cart_non_empty", true),
            maxAdsPerSession = a.optInt("max_ads_per_session", 6),
        )
    }

    /**
     * Returns null when the page has no native_slot, so callers can tell "no slot" apart from a
     * slot filled with default values.
     */
    private fun parseNativeSlot(s: JSONObject?): NativeFeedSlotDto? {
        if (s == null) return null
        return NativeFeedSlotDto(
            insertAt = s.optInt("insert_at", 11),
            slotId = s.optString("slot_id", "promo"),
            kind = s.optString("kind", "internal_promo"),
            badge = s.optString("badge", "Подборка"),
            title = s.optString("title", ""),
            subtitle = s.optString("subtitle", ""),
            cta = s.optString("cta", "Открыть"),
            targetScreen = s.optString("target_screen", "catalog_kits"),
            blockId = s.optString("block_id", ""),
        )
    }

    suspend fun lookupBarcode(code: String): BarcodeLookupResult {
        // Only surrounding whitespace is removed. The trimmed code becomes a single path segment
        // and is also the fallback for query when the response omits it.
        val clean = code.trim()
        // собираем URL по сегментам → OkHttp корректно percent-кодирует кириллицу.
        val url = "$baseUrl/api/v1/mobile/barcode".toHttpUrl()
            .newBuilder()
            .addPathSegment(clean)
            .build()
        val j = getJson(url.toString())
        return BarcodeLookupResult(
            query = j.optString("query", clean),
            found = j.optBoolean("found", false),
            items = parseCards(j.optJSONArray("items")),
        )
    }

    /** Батч UX-событий. */
    suspend fun sendEventsBatch(events: JSONArray) {
        // The events array is sent as given, wrapped with a fixed platform tag. The response is
        // discarded, so the caller only sees a failure, thrown by postJson.
        val body = JSONObject().apply {
            put("platform", "android_app")
            put("events", events)
        }
        postJson("/api/v1/mobile/events/batch", body)
    }

    /**
     * Every filter is optional; only sort, page and per_page (fixed at 24) are always sent.
     */
    suspend fun fetchCatalog(
        query: String = "",
        categorySlug: String? = null,
        sort: String = "popular",
        priceMin: Int? = null,
        priceMax: Int? = null,
        kitsOnly: Boolean = false,
        singleOnly: Boolean = false,
        color: String? = null,
        material: String? = null,
        page: Int = 1,
    ): CatalogPayload {
        val url = "$baseUrl/api/v1/mobile/catalog".toHttpUrl().newBuilder()
            .addQueryParameter("sort", sort)
            .addQueryParameter("page", page.toString())
            .addQueryParameter("per_page", "24")
        // q is trimmed, but category_slug, color and material are sent exactly as passed. Null and
        // blank strings leave the parameter out.
        if (query.isNotBlank()) url.addQueryParameter("q", query.trim())
        if (!categorySlug.isNullOrBlank()) url.addQueryParameter("category_slug", categorySlug)
        // A bound of 0 is still sent, because only null skips it.
        if (priceMin != null) url.addQueryParameter("price_min", priceMin.toString())
        if (priceMax != null) url.addQueryParameter("price_max", priceMax.toString())
        // The two flags are added independently; nothing here stops both from being true.
        if (kitsOnly) url.addQueryParameter("kits_only", "true")
        if (singleOnly) url.addQueryParameter("single_only", "true")
        if (!color.isNullOrBlank()) url.addQueryParameter("color", color)
        if (!material.isNullOrBlank()) url.addQueryParameter("material", material)
        val j = getJson(url.build().toString())
        // Colors and materials come from a nested facets object; when that object is missing, both
        // lists are empty.
        val facets = j.optJSONObject("facets")
        // corrected_query needs the 'null' check because org.json's optString returns the text
        // 'null' for a JSON null value. An absent or blank value also becomes null.
        return CatalogPayload(
            title = j.optString("title", "Каталог"),
            total = j.optInt("total", 0),
            page = j.optInt("page", 1),
            totalPages = j.optInt("total_pages", 1),
            correctedQuery = j.optString("corrected_query").let { if (it.isNotBlank() && it != "null") it else null },
            subcategories = parseSubcats(j.optJSONArray("subcategories")),
            colors = parseFacets(facets?.optJSONArray("colors")),
            materials = parseFacets(facets?.optJSONArray("materials")),
            items = parseCards(j.optJSONArray("items")),
        )
    }

    /**
     * q is sent untrimmed, even when blank.
     */
    suspend fun fetchSearchSuggest(q: String): SearchSuggestPayload {
        val url = "$baseUrl/api/v1/mobile/search/suggest".toHttpUrl().newBuilder()
            .addQueryParameter("q", q).build().toString()
        val j = getJson(url)
        // Category and product suggestions are read from two separate arrays; either one missing
        // gives an empty list for that part.
        val cats = buildList {
            val arr = j.optJSONArray("categories")
            if (arr != null) for (i in 0 until arr.length()) {
                val c = arr.getJSONObject(i)
                add(SearchSuggestCategory(c.optString("slug"), c.optString("name"), c.optInt("count")))
            }
        }
        val prods = buildList {
            val arr = j.optJSONArray("products")
            if (arr != null) for (i in 0 until arr.length()) {
                val p = arr.getJSONObject(i)
                add(SearchSuggestProduct(p.optInt("id"), p.optString("slug"), p.optString("title"),
                    p.optInt("price_rub"), p.optString("thumb"), p.optString("category")))
            }
        }
        // The corrected query is filtered in the same way as in fetchCatalog: blank or the text
        // 'null' becomes null.
        return SearchSuggestPayload(j.optString("query", q), j.optString("corrected").takeIf { it.isNotBlank() && it != "null" }, cats, prods)
    }

    /** Cached pages carry in_cart_qty and is_fav, so a cart, favourite or order change drops them. */
    private suspend fun dropPdpCache() = withContext(Dispatchers.IO) { pdpCacheDir.listFiles()?.forEach { it.delete() } }

    /**
     * A cached page is read from pdpCacheDir first. Only when readCachedJson returns null is the
     * network asked, and the response is then stored through writeAndTrimCache. The cache key
     * ignores recSource, so a cache hit returns the stored page and no rec_src reaches the server.
     */
    suspend fun fetchProductDetail(slug: String, recSource: String? = null): ProductDetailDto {
        // Every character outside [a-zA-Z0-9_-] becomes "_", then the key is cut to 64 chars. For
        // example, "чайник-2л" becomes "______-2_". A key that lost characters keeps 27 of them and
        // gets a digest of the whole slug, so different slugs never share one cache file.
        val safeKey = slug.replace(Regex("[^a-zA-Z0-9_-]"), "_").take(64)
        // A slug made only of allowed characters and at most 64 long is its own key; for example,
        // 'kettle-2l' becomes 'kettle-2l.json'. A 70-character ASCII slug differs from its
        // 64-character cut, so it also gets the digest form.
        val cacheKey = if (safeKey == slug) safeKey else safeKey.take(27) + "_" + UUID.nameUUIDFromBytes(slug.toByteArray())
        val cacheFile = File(pdpCacheDir, "$cacheKey.json")
        val now = System.currentTimeMillis()
        // The cache read and write both run on the IO dispatcher. A failure in getJson throws
        // before anything is cached.
        val j = withContext(Dispatchers.IO) { readCachedJson(cacheFile, now) }
            ?: run {
                // The slug goes into the URL string as is before parsing; rec_src is added as a
                // query parameter only when recSource is non-blank.
                val urlBuilder = "$baseUrl/api/v1/mobile/products/$slug".toHttpUrl().newBuilder()
                if (!recSource.isNullOrBlank()) {
                    urlBuilder.addQueryParameter("rec_src", recSource)
                }
                val url = urlBuilder.build().toString()
                val fresh = getJson(url)
                withContext(Dispatchers.IO) { writeAndTrimCache(cacheFile, fresh) }
                fresh
            }
        // Each of these sub-lists tolerates a missing array but not an element that is not an
        // object.
        val gallery = buildList {
            val arr = j.optJSONArray("gallery")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(GalleryItemDto(o.optString("thumb"), o.optString("card"), o.optString("zoom")))
            }
        }
        val attrs = buildList {
            val arr = j.optJSONArray("attributes")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(SpecRowDto(o.optString("name"), o.optString("value")))
            }
        }
        val reviews = buildList {
            val arr = j.optJSONArray("reviews")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A review without a rating counts as 5.
                add(ReviewDto(
                    id = o.optInt("id"),
                    author = o.optString("author"),
                    rating = o.optInt("rating", 5),
                    pros = o.optString("pros"),
                    cons = o.optString("cons"),
                    comment = o.optString("comment"),
                ))
            }
        }
        // old_price_rub and weight_g are null both when the key is absent and when it holds JSON
        // null, since isNull covers both cases. kit_qty and stock_qty default to 1, and rating_avg
        // is read as a double and narrowed to Float.
        return ProductDetailDto(
            id = j.optInt("id"),
            sku = j.optString("sku"),
            slug = j.optString("slug"),
            title = j.optString("title"),
            priceRub = j.optInt("price_rub"),
            oldPriceRub = if (j.isNull("old_price_rub")) null else j.optInt("old_price_rub"),
            discountPct = j.optInt("discount_pct"),
            kitQty = j.optInt("kit_qty", 1),
            stockQty = j.optInt("stock_qty", 1),
            weightG = if (j.isNull("weight_g")) null else j.optInt("weight_g"),
            trademark = j.optString("trademark"),
            description = j.optString("description"),
            sellerBadge = j.optString("seller_badge", "Продавец: LandeTec"),
            categoryName = j.optString("category_name"),
            categorySlug = j.optString("category_slug"),
            ratingAvg = j.optDouble("rating_avg", 0.0).toFloat(),
            reviewCount = j.optInt("review_count", 0),
            inCartQty = j.optInt("in_cart_qty", 0),
            isFav = j.optBoolean("is_fav", false),
            gallery = gallery,
            attributes = attrs,
            reviews = reviews,
            similar = parseCards(j.optJSONArray("similar")),
            complementary = parseCards(j.optJSONArray("complementary")),
        )
    }

    /**
     * Returns the item quantity confirmed by the server and the new cart count. If item_qty is
     * missing, the requested qty is echoed; for example, setCartQty(7, 3) with a reply of
     * {cart_count: 5} gives (3, 5).
     */
    suspend fun setCartQty(productId: Int, qty: Int, recSource: String? = null): Pair<Int, Int> {
        val body = JSONObject().apply {
            put("product_id", productId)
            put("qty", qty)
            if (!recSource.isNullOrBlank()) put("rec_source", recSource)
        }
        val j = postJson("/api/v1/mobile/cart/set", body)
        // Runs only after postJson returns; a failed request throws first and leaves the cached
        // pages in place.
        dropPdpCache()
        return j.optInt("item_qty", qty) to j.optInt("cart_count", 0)
    }

    /**
     * The promo is trimmed and sent only when non-blank. Totals and the promo verdict come from
     * the server; none of them are computed here.
     */
    suspend fun fetchCart(promo: String = ""): CartPayload {
        val url = "$baseUrl/api/v1/mobile/cart".toHttpUrl().newBuilder()
        if (promo.isNotBlank()) url.addQueryParameter("promo", promo.trim())
        val j = getJson(url.build().toString())
        val items = buildList {
            val arr = j.optJSONArray("items")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    CartItemDto(
                        productId = o.optInt("product_id"),
                        slug = o.optString("slug"),
                        sku = o.optString("sku"),
                        title = o.optString("title"),
                        priceRub = o.optInt("price_rub"),
                        oldPriceRub = if (o.isNull("old_price_rub")) null else o.optInt("old_price_rub"),
                        kitQty = o.optInt("kit_qty", 1),
                        qty = o.optInt("qty", 1),
                        lineTotalRub = o.optInt("line_total_rub"),
                        thumb = o.optString("thumb"),
                    ),
                )
            }
        }
        // A payment method without an enabled field is read as disabled.
        val pms = buildList {
            val arr = j.optJSONArray("payment_methods")
            if (arr != null) for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    PaymentMethodDto(
                        id = o.optString("id"),
                        label = o.optString("label"),
                        badge = o.optString("badge"),
                        enabled = o.optBoolean("enabled"),
                    ),
                )
            }
        }
        // Rules are kept as plain strings in server order.
        val rules = buildList {
            val arr = j.optJSONArray("applied_rules")
            if (arr != null) for (i in 0 until arr.length()) add(arr.optString(i))
        }
        return CartPayload(
            totalItems = j.optInt("total_items", 0),
            subtotalRub = j.optInt("subtotal_rub", 0),
            discountRub = j.optInt("discount_rub", 0),
            deliveryRub = j.optInt("delivery_rub", 0),
            totalRub = j.optInt("total_rub", 0),
            promoCode = j.optString("promo_code", ""),
            promoValid = j.optBoolean("promo_valid", false),
            promoMessage = j.optString("promo_message", ""),
            appliedRules = rules,
            paymentMethods = pms,
            items = items,
        )
    }

    /**
     * Favourites use the product card shape, so parseCards applies the same image fallback here.
     */
    suspend fun fetchFavorites(): List<ProductCardDto> {
        val j = getJson("$baseUrl/api/v1/mobile/favorites")
        return parseCards(j.optJSONArray("items"))
    }

    /**
     * Returns the active flag and the favourite count from the server reply; missing fields read
     * as false and 0.
     */
    suspend fun toggleFavorite(productId: Int): Pair<Boolean, Int> {
        val j = postJson("/api/v1/mobile/favorites/toggle", JSONObject().put("product_id", productId))
        dropPdpCache()
        return j.optBoolean("active") to j.optInt("fav_count")
    }

    /**
     * Pickup points for one city, in server order. When absent, cost defaults to 0 and delivery
     * days to a range of 2 to 4.
     */
    suspend fun fetchPvzList(city: String): List<PvzPointDto> {
        val url = "$baseUrl/api/v1/mobile/delivery/pvz".toHttpUrl().newBuilder()
            .addQueryParameter("city", city).build().toString()
        val j = getJson(url)
        val out = mutableListOf<PvzPointDto>()
        val arr = j.optJSONArray("points")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                PvzPointDto(
                    pvzId = o.optString("pvz_id"),
                    city = o.optString("city"),
                    address = o.optString("address"),
                    schedule = o.optString("schedule"),
                    costRub = o.optInt("cost_rub", 0),
                    daysMin = o.optInt("days_min", 2),
                    daysMax = o.optInt("days_max", 4),
                    source = o.optString("source", "ozon_sandbox_directory"),
                ),
            )
        }
        return out
    }

    /**
     * Sends the form values unchanged, including both consent flags as booleans. No field is
     * checked here; on failure, the server's detail message surfaces through postJson.
     */
    suspend fun submitCheckout(
        name: String,
        phone: String,
        email: String,
        city: String,
        pvzId: String,
        pvzAddress: String,
        paymentMethod: String,
        promoCode: String,
        consentPdn: Boolean,
        consentMarketing: Boolean,
    ): CheckoutResultDto {
        val body = JSONObject().apply {
            put("customer_name", name)
            put("customer_phone", phone)
            put("customer_email", email)
            put("delivery_city", city)
            put("pvz_id", pvzId)
            put("pvz_address", pvzAddress)
            put("payment_method", paymentMethod)
            put("promo_code", promoCode)
            put("consent_pdn", consentPdn)
            put("consent_marketing", consentMarketing)
        }
        val j = postJson("/api/v1/mobile/checkout", body)
        dropPdpCache()
        // The delivery environment field defaults to 'sandbox' when the reply omits it.
        return CheckoutResultDto(
            orderNumber = j.optString("order_number"),
            status = j.optString("status"),
            totalRub = j.optInt("total_rub"),
            deliveryCity = j.optString("delivery_city"),
            pvzAddress = j.optString("pvz_address"),
            ozonDeliveryEnv = j.optString("ozon_delivery_env", "sandbox"),
        )
    }

    /**
     * created_at is kept as the raw string from the server; no date parsing happens here.
     */
    suspend fun fetchOrders(): List<OrderSummaryDto> {
        val j = getJson("$baseUrl/api/v1/mobile/orders")
        val out = mutableListOf<OrderSummaryDto>()
        val arr = j.optJSONArray("orders")
        if (arr != null) for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            out.add(
                OrderSummaryDto(
                    orderNumber = o.optString("order_number"),
                    status = o.optString("status"),
                    totalRub = o.optInt("total_rub"),
                    deliveryCity = o.optString("delivery_city"),
                    pvzAddress = o.optString("pvz_address"),
                    itemsCount = o.optInt("items_count"),
                    createdAt = o.optString("created_at"),
                ),
            )
        }
        return out
    }

    /**
     * A missing delivery status object yields all defaults: not configured, 'sandbox', token not
     * OK, and an empty client name.
     */
    suspend fun fetchHealth(): OzonHealthDto {
        val j = getJson("$baseUrl/api/v1/mobile/health")
        val oz = j.optJSONObject("ozon_delivery")
        return OzonHealthDto(
            configured = oz?.optBoolean("configured", false) ?: false,
            env = oz?.optString("env", "sandbox") ?: "sandbox",
            tokenOk = oz?.optBoolean("token_ok", false) ?: false,
            clientName = oz?.optString("client_name", "") ?: "",
            seller = parseSeller(j.optJSONObject("seller")),
            appVersion = parseAppVersion(j.optJSONObject("app_version")),
        )
    }

    /**
     * Without an app_version object, the DTO's own defaults are used. With one, each missing key
     * uses the fallback written here; for example, latest_name becomes '1.0.0'.
     */
    private fun parseAppVersion(v: JSONObject?): AppVersionPolicyDto = if (v == null) {
        AppVersionPolicyDto()
    } else {
        AppVersionPolicyDto(
            minSupportedCode = v.optInt("min_supported_code", 1),
            latestCode = v.optInt("latest_code", 1),
            latestName = v.optString("latest_name", "1.0.0"),
            updateUrl = v.optString("update_url", "https://www.rustore.ru/catalog/app/ru.landetec.app"),
            changelog = v.optString("changelog", ""),
        )
    }

    /**
     * Each missing field falls back to the matching field of a default SellerInfoDto, so a partial
     * seller object keeps the built-in values for the rest. A new default instance is built for
     * each field.
     */
    private fun parseSeller(s: JSONObject?): SellerInfoDto = if (s == null) {
        SellerInfoDto()
    } else {
        SellerInfoDto(
            name = s.optString("name", SellerInfoDto().name),
            inn = s.optString("inn", SellerInfoDto().inn),
            ogrnip = s.optString("ogrnip", SellerInfoDto().ogrnip),
            address = s.optString("address", SellerInfoDto().address),
            phone = s.optString("phone", SellerInfoDto().phone),
            email = s.optString("email", SellerInfoDto().email),
        )
    }

    /**
     * Stories hold nested slides. A story without a slides array gets an empty list, and a missing
     * accent_hex falls back to a fixed colour.
     */
    private fun parseStories(arr: JSONArray?): List<StoryDto> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val slidesArr = o.optJSONArray("slides")
                val slides = if (slidesArr == null) {
                    emptyList()
                } else {
                    buildList {
                        for (k in 0 until slidesArr.length()) {
                            val sl = slidesArr.getJSONObject(k)
                            add(
                                StorySlideDto(
                                    id = sl.optInt("id"),
                                    sku = sl.optString("sku"),
                                    slug = sl.optString("slug"),
                                    title = sl.optString("title"),
                                    priceRub = sl.optInt("price_rub"),
                                    oldPriceRub = if (sl.isNull("old_price_rub")) null else sl.optInt("old_price_rub"),
                                    discountPct = sl.optInt("discount_pct", 0),
                                    kitQty = sl.optInt("kit_qty", 1),
                                    imageUrl = sl.optString("image_url"),
                                    categoryName = sl.optString("category_name"),
                                ),
                            )
                        }
                    }
                }
                add(
                    StoryDto(
                        id = o.optString("id"),
                        title = o.optString("title"),
                        subtitle = o.optString("subtitle"),
                        accentHex = o.optString("accent_hex", "#0B7A75"),
                        badge = o.optString("badge"),
                        targetUrl = o.optString("target_url"),
                        coverUrl = o.optString("cover_url"),
                        slides = slides,
                    ),
                )
            }
        }
    }

    /**
     * Shared by the home payload and the bundled seed file, so both sources must use the same
     * keys. Subcategories are parsed per department through parseSubcats.
     */
    private fun parseDepartments(arr: JSONArray?): List<DepartmentDto> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    DepartmentDto(
                        id = o.optInt("id"),
                        slug = o.optString("slug"),
                        name = o.optString("name"),
                        productCount = o.optInt("product_count"),
                        subcategories = parseSubcats(o.optJSONArray("subcategories")),
                    ),
                )
            }
        }
    }

    /**
     * Also used directly for the catalog's subcategory list; product counts default to 0.
     */
    private fun parseSubcats(arr: JSONArray?): List<SubcategoryDto> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(
                    SubcategoryDto(
                        id = o.optInt("id"),
                        slug = o.optString("slug"),
                        name = o.optString("name"),
                        productCount = o.optInt("product_count"),
                    ),
                )
            }
        }
    }

    private fun parsePromos(arr: JSONArray?): List<PromoDto> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(PromoDto(o.optString("code"), o.optString("title")))
            }
        }
    }

    /**
     * Each option pairs a value with its product count; the count is 0 when missing.
     */
    private fun parseFacets(arr: JSONArray?): List<FacetOption> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                add(FacetOption(o.optString("value"), o.optInt("count")))
            }
        }
    }

    /**
     * The single card mapper for home sections, feed, catalog, barcode, favourites and the
     * product-detail lists, so a field added here appears in all of them.
     */
    private fun parseCards(arr: JSONArray?): List<ProductCardDto> {
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val gallery = mutableListOf<String>()
                val gt = o.optJSONArray("gallery_thumbs")
                if (gt != null) {
                    for (j in 0 until gt.length()) gallery.add(gt.optString(j))
                }
                // imageUrl keeps the primary image whether or not gallery thumbnails exist. An
                // empty gallery_thumbs array is treated the same as a missing one.
                val primary = o.optString("image_url")
                // Без миниатюр галереи карточка показывает основное изображение.
                if (gallery.isEmpty() && primary.isNotBlank()) {
                    gallery.add(primary)
                }
                // old_price_rub is null for absent or JSON-null values. rec_source defaults to
                // empty, so a card carries no source unless the server sends one.
                add(
                    ProductCardDto(
                        id = o.optInt("id"),
                        sku = o.optString("sku"),
                        slug = o.optString("slug"),
                        title = o.optString("title"),
                        priceRub = o.optInt("price_rub"),
                        oldPriceRub = if (o.isNull("old_price_rub")) null else o.optInt("old_price_rub"),
                        discountPct = o.optInt("discount_pct", 0),
                        kitQty = o.optInt("kit_qty", 1),
                        ratingAvg = o.optDouble("rating_avg", 0.0).toFloat(),
                        reviewCount = o.optInt("review_count", 0),
                        imageUrl = primary,
                        galleryThumbs = gallery,
                        categoryName = o.optString("category_name"),
                        supplierLabel = o.optString("supplier_label", ""),
                        inCartQty = o.optInt("in_cart_qty", 0),
                        isFav = o.optBoolean("is_fav", false),
                        recSource = o.optString("rec_source", ""),
                    ),
                )
            }
        }
    }
}
