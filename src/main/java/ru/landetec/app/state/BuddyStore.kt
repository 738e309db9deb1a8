/*
 * Keeps one MutableStateFlow of BuddyUiState that screens render, plus a SharedFlow of snackbar
 * texts for one-off messages. Navigation, tab and sheet actions change state synchronously. Data
 * actions launch a coroutine on the injected scope, call the repository inside runCatching, and
 * fold the result or failure back with update. Cart and favorite changes are applied to state
 * first and restored from captured values if the request fails. View, swipe, cart and favorite
 * signals go to the on-device engagement model, whose rerank is reapplied to the home feed, and
 * analytics events go through one tracker built from the same repository, engagement and scope.
 */
package ru.landetec.app.state

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.landetec.app.data.AdConfigDto
import ru.landetec.app.data.AnalyticsTracker
import ru.landetec.app.data.BuddyRepository
import ru.landetec.app.data.HomePayload
import ru.landetec.app.data.NativeFeedSlotDto
import ru.landetec.app.data.OnDeviceEngagement
import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.data.PvzPointDto
import ru.landetec.app.data.SellerInfoDto
import ru.landetec.app.data.StoryDto

/**
 * Единый store: действия — через [BuddyStore]; экраны только рендерят [state].
 *
 * On-device: affinity-rerank ленты.
 * Infinite: lazy endless lookbook, native slots.
 */
class BuddyStore(
    internal val repo: BuddyRepository,
    private val engagement: OnDeviceEngagement,
    private val scope: CoroutineScope,
) {
    /**
     * Built from the same repository, engagement and scope as the store. Foreground, background,
     * screen changes and single events are all forwarded to it from the methods below.
     */
    private val analytics = AnalyticsTracker(repo, engagement, scope)
    /**
     * The cached payload is reranked before it reaches state, so the first render already uses the
     * local affinity order. It is null when nothing is cached, and init then runs the first
     * loadHome as an initial load with a full loading state.
     */
    private val cachedHome = repo.loadCachedHome()?.let { applyLocalRerank(it) }
    /**
     * Read once at construction and placed only into the initial state; nothing below reloads it.
     */
    private val bundledDepts = repo.loadBundledCategories()
    /**
     * The seed is fixed for the lifetime of this store and sent with every page request as
     * seed.
     */
    private val feedSeed = (10..950).random()

    /**
     * The initial state comes only from synchronous local reads: theme override, saved city and
     * pickup point, cached home and streak. Without a cache, homeLoading starts true, the counters
     * start at 0 and adConfig and sellerInfo use their default constructors.
     */
    internal val _state = MutableStateFlow(
        BuddyUiState(
            bundledDepartments = bundledDepts,
            darkThemeOverride = repo.getDarkThemeOverride(),
            selectedCity = repo.getSavedCity(),
            selectedPvzId = repo.getSavedPvzId(),
            selectedPvzAddress = repo.getSavedPvzAddress(),
            home = cachedHome,
            adConfig = cachedHome?.adConfig ?: AdConfigDto(),
            homeLoading = cachedHome == null,
            cartCount = cachedHome?.cartCount ?: 0,
            favCount = cachedHome?.favCount ?: 0,
            sellerInfo = cachedHome?.seller ?: SellerInfoDto(),
            streak = engagement.readStreakState(),
        ),
    )
    /**
     * Read-only view for screens. Every write goes through _state.update, which retries its lambda
     * until the compare-and-set succeeds, so concurrent coroutines do not overwrite each other's
     * fields.
     */
    val state: StateFlow<BuddyUiState> = _state.asStateFlow()

    /**
     * tryEmit never suspends. With extraBufferCapacity 4, up to four messages can wait for a slow
     * collector; when the buffer is full, tryEmit returns false and that message is lost because
     * the result is ignored.
     */
    internal val _snackbars = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val snackbars = _snackbars.asSharedFlow()

    /**
     * Holds the pending suggestion request so that each new keystroke in updateSearchInput can
     * cancel it before starting another.
     */
    private var suggestJob: Job? = null

    /**
     * With a cached home, the first loadHome is a refresh (initial = false). That sets
     * homeRefreshing and clears the endless feed on success. The pickup list for the saved city
     * and the health info load in parallel on the same scope.
     */
    init {
        loadHome(initial = cachedHome == null)
        loadPvzForCity(repo.getSavedCity())
        loadHealth()
    }

    /**
     * Notifies analytics first, then rereads the streak from engagement, so the profile and home
     * show the current value after the app returns to the foreground.
     */
    fun onAppForeground() {
        analytics.onForeground()
        _state.update {
            it.copy(streak = engagement.readStreakState())
        }
    }

    /**
     * Only forwards to analytics; state is left unchanged.
     */
    fun onAppBackground() = analytics.onBackground()

    /** Cards read only cartQtyMap, so the quantities that loaded cards carry are merged into it. */
    private fun Map<Int, Int>.plusServerQty(cards: List<ProductCardDto>) =
        this + cards.filter { it.inCartQty > 0 }.associate { it.id to it.inCartQty }

    /**
     * Only personalFeed and hits go through the local rerank. Kits, counters and all other payload
     * fields are copied unchanged.
     */
    private fun applyLocalRerank(payload: HomePayload): HomePayload {
        val feed = engagement.rerankLocally(payload.personalFeed)
        val hits = engagement.rerankLocally(payload.hits)
        return payload.copy(personalFeed = feed, hits = hits)
    }

    /**
     * Reapplies the rerank to the home already in state after a new engagement signal. Returning
     * cur unchanged when home is null makes the update a no-op before the first load.
     */
    private fun rerankCurrentHome() {
        _state.update { cur ->
            val home = cur.home ?: return@update cur
            cur.copy(home = applyLocalRerank(home))
        }
    }

    /**
     * Changing tab always empties the back stack, so every pushed route is dropped. HOME and
     * CATALOG load home only when it is missing. CART and FAVORITES reload on every selection, and
     * PROFILE refreshes the streak, orders and health.
     */
    fun selectTab(tab: MainTab) {
        _state.update {
            it.copy(
                activeTab = tab,
                backStack = emptyList(),
            )
        }
        // The screen name comes from the enum name, for example MainTab.CART gives "tab_cart".
        analytics.onScreenChanged("tab_${tab.name.lowercase()}")
        when (tab) {
            MainTab.HOME -> if (_state.value.home == null) loadHome(initial = true)
            MainTab.CATALOG -> if (_state.value.home == null) loadHome(initial = true)
            MainTab.CART -> loadCart()
            MainTab.FAVORITES -> loadFavorites()
            MainTab.PROFILE -> {
                _state.update { it.copy(streak = engagement.readStreakState()) }
                loadOrders()
                loadHealth()
            }
        }
    }

    /**
     * Pushes the route, reports its screen name, then starts the route-specific load. For example,
     * CatalogFeed with a null categorySlug reports "catalog_all".
     */
    fun navigate(route: AppRoute) {
        _state.update { it.copy(backStack = it.backStack + route) }
        val screenRef = when (route) {
            AppRoute.Root -> "home"
            is AppRoute.CatalogFeed -> "catalog_${route.categorySlug ?: "all"}"
            AppRoute.Search -> "search"
            is AppRoute.ProductDetail -> "pdp"
            AppRoute.Checkout -> "checkout"
            AppRoute.SwipeDiscovery -> "swipe_discovery"
            is AppRoute.OrderSuccess -> "order_success"
        }
        analytics.onScreenChanged(screenRef)

        when (route) {
            is AppRoute.ProductDetail -> loadPdp(route.slug, route.recSource)
            is AppRoute.CatalogFeed -> {
                // Only sort and kitsOnly come from the route; every other CatalogFilterState field
                // takes its default. Price, color and material filters set earlier are therefore
                // reset when a catalog is entered through navigation.
                val filter = CatalogFilterState(
                    sort = route.sort,
                    kitsOnly = route.kitsOnly,
                )
                // Stores the category, query and filter in state so that later argument-less
                // loadCatalog calls reuse them.
                _state.update {
                    it.copy(
                        activeCategorySlug = route.categorySlug,
                        activeQuery = route.query,
                        catalogFilter = filter,
                    )
                }
                // Entering a catalog always starts from page 1.
                loadCatalog(
                    query = route.query,
                    categorySlug = route.categorySlug,
                    filter = filter,
                    page = 1,
                )
            }
            // Opening search starts from an empty input and no suggestions.
            AppRoute.Search -> _state.update {
                it.copy(searchInput = "", suggest = null)
            }
            // Checkout refreshes the cart and the pickup points for the currently selected city,
            // besides recording checkout_start.
            AppRoute.Checkout -> {
                analytics.track("checkout_start")
                loadCart()
                loadPvzForCity(_state.value.selectedCity)
            }
            // No data load is needed; the swipe screen works from what is already in state.
            AppRoute.SwipeDiscovery -> Unit
            else -> Unit
        }
    }

    /**
     * Returns true when the back press was consumed. With an empty stack, a non-home tab switches
     * to HOME. An empty stack on HOME returns false so the caller can handle the press itself.
     */
    fun popBack(): Boolean {
        val stack = _state.value.backStack
        if (stack.isEmpty()) {
            if (_state.value.activeTab != MainTab.HOME) {
                selectTab(MainTab.HOME)
                return true
            }
            return false
        }
        // The route now on top decides what to reload. Returning to a ProductDetail reloads only
        // if the shown pdp has a different slug, for example when going back from product B to
        // product A. A null top means the tab root is visible again, so the tab screen is reported
        // and the cart tab refreshes.
        val newStack = stack.dropLast(1)
        _state.update { it.copy(backStack = newStack) }
        when (val top = newStack.lastOrNull()) {
            is AppRoute.ProductDetail -> if (_state.value.pdp?.slug != top.slug) loadPdp(top.slug, top.recSource)
            null -> {
                analytics.onScreenChanged("tab_${_state.value.activeTab.name.lowercase()}")
                if (_state.value.activeTab == MainTab.CART) loadCart()
            }
            else -> Unit
        }
        return true
    }

    /**
     * An index outside the stories list returns without any change. A valid index opens the story
     * and marks it viewed in one update.
     */
    fun openStory(index: Int) {
        val story = _state.value.stories.getOrNull(index) ?: return
        _state.update {
            it.copy(
                activeStoryIndex = index,
                viewedStoryIds = it.viewedStoryIds + story.id,
            )
        }
        analytics.track("story_open", null, story.id)
    }

    /**
     * Marks a story viewed and tracks it without changing activeStoryIndex.
     */
    fun onStoryViewed(story: StoryDto) {
        _state.update { it.copy(viewedStoryIds = it.viewedStoryIds + story.id) }
        analytics.track("story_open", null, story.id)
    }

    /**
     * Clearing the index closes the viewer; viewedStoryIds keeps its entries.
     */
    fun closeStory() = _state.update { it.copy(activeStoryIndex = null) }

    /**
     * The streak day count and promo code in the message come from the value markCheckedInToday
     * returns, not from the earlier state.
     */
    fun checkInDailyStreak() {
        val updated = engagement.markCheckedInToday()
        _state.update { it.copy(streak = updated) }
        analytics.track("streak_checkin", null, "day_${updated.streakDays}")
        _snackbars.tryEmit("Отметка дня ${updated.streakDays}! Доступен промокод ${updated.activePromoCode}")
    }

    /**
     * A like adds a +2.2 category signal, larger than a view (1.0), a photo swipe (1.5) or a
     * favorite (2.0), but smaller than an add to cart (3.0). The streak is reread after
     * recordSwipeLike so state shows its effect.
     */
    fun onSwipeLike(card: ProductCardDto) {
        engagement.recordCategorySignal(card.categoryName, 2.2)
        engagement.recordSwipeLike()
        analytics.track("swipe_like", productId = card.id, recSource = "swipe_discovery")
        // toggleFavorite flips membership, so calling it for a product that is already a favorite
        // would remove it. The guard means a like can only add.
        if (card.id !in _state.value.favIds) {
            toggleFavorite(card.id)
        }
        rerankCurrentHome()
        _state.update { it.copy(streak = engagement.readStreakState()) }
    }

    /**
     * A skip records a −0.7 signal and reranks the feed. It leaves favorites and the streak
     * untouched.
     */
    fun onSwipeSkip(card: ProductCardDto) {
        engagement.recordCategorySignal(card.categoryName, -0.7)
        analytics.track("swipe_skip", productId = card.id, recSource = "swipe_discovery")
        rerankCurrentHome()
    }

    /**
     * Closing the sheet clears the last result. Opening it keeps any previous result on screen.
     */
    fun openBarcodeSheet(open: Boolean) {
        _state.update {
            it.copy(
                showBarcodeSheet = open,
                barcodeResult = if (open) it.barcodeResult else null,
            )
        }
    }

    /**
     * Blank or whitespace-only codes return before any request. The trimmed code is used both for
     * the lookup and for the analytics event.
     */
    fun lookupBarcode(code: String) {
        val clean = code.trim()
        if (clean.isEmpty()) return
        scope.launch {
            _state.update { it.copy(barcodeLoading = true) }
            // barcodeLoading is cleared on both paths. On failure, the exception message or a
            // fixed fallback is shown as a snackbar.
            runCatching { repo.lookupBarcode(clean) }
                .onSuccess { result ->
                    analytics.track("barcode_scan", null, clean)
                    _state.update { it.copy(barcodeLoading = false, barcodeResult = result) }
                }
                .onFailure { e ->
                    _state.update { it.copy(barcodeLoading = false) }
                    _snackbars.tryEmit(e.message ?: "Не удалось найти код")
                }
        }
    }

    /**
     * initial = true shows the full loading state only when no home exists yet. initial = false
     * marks a pull refresh instead. Any earlier error is cleared before the request.
     */
    fun loadHome(initial: Boolean = false) {
        scope.launch {
            _state.update {
                it.copy(
                    homeLoading = initial && it.home == null,
                    homeRefreshing = !initial,
                    homeError = null,
                )
            }
            runCatching { repo.fetchHome() }
                .onSuccess { raw ->
                    val h = applyLocalRerank(raw)
                    // Favorites are collected from the three home lists. They replace favIds only
                    // when at least one is found; otherwise the existing set is kept rather than
                    // cleared.
                    val favs = buildSet {
                        (h.personalFeed + h.kits + h.hits).forEach { c -> if (c.isFav) add(c.id) }
                    }
                    // Обновление (не первый экран) сбрасывает бесконечную ленту.
                    _state.update {
                        // endlessHasMore is reset to true in both cases. A refresh also resets the
                        // endless items, native slots and page to empty and 0, while an initial
                        // load keeps them.
                        it.copy(
                            home = h,
                            endlessItems = if (!initial) emptyList() else it.endlessItems,
                            endlessNativeSlots = if (!initial) emptyMap() else it.endlessNativeSlots,
                            endlessPage = if (!initial) 0 else it.endlessPage,
                            endlessHasMore = true,
                            adConfig = h.adConfig,
                            cartQtyMap = it.cartQtyMap.plusServerQty(h.personalFeed + h.kits + h.hits),
                            cartCount = h.cartCount,
                            favCount = h.favCount,
                            favIds = if (favs.isNotEmpty()) favs else it.favIds,
                            sellerInfo = h.seller,
                            appVersionPolicy = h.appVersion,
                            homeLoading = false,
                            homeRefreshing = false,
                        )
                    }
                    // Reads state after the update. The endless feed is empty after any refresh,
                    // or after an initial load that had no items yet, so page 1 of the endless
                    // feed is started here.
                    if (_state.value.endlessItems.isEmpty()) loadNextEndlessPage()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            homeLoading = false,
                            homeRefreshing = false,
                            homeError = if (it.home == null) {
                                // An error is shown only when there is no home to display. When a
                                // home is already shown, a failed refresh just clears the loading
                                // flags.
                                e.message ?: "Нет подключения к shop.example"
                            } else null,
                        )
                    }
                }
        }
    }

    /**
     * Returns when a page is already loading or the last page reported no more items.
     */
    fun loadNextEndlessPage() {
        val s = _state.value
        if (s.endlessLoading || !s.endlessHasMore) return

        // The page counter is 0 after a reset, so the first request asks for page 1.
        val nextPage = s.endlessPage + 1
        val alreadyPersonal = s.home?.personalFeed.orEmpty()
        val hits = s.home?.hits.orEmpty()
        // Every id already visible in the personal feed, hits or endless list is sent as
        // excludeIds, so the server can leave them out of the new page.
        val existingIds = (alreadyPersonal + hits + s.endlessItems).map { it.id }.distinct()

        scope.launch {
            _state.update { it.copy(endlessLoading = true) }
            runCatching {
                // The same fixed seed goes with every page, together with the top five preferred
                // categories from engagement.
                repo.fetchInfiniteFeed(
                    page = nextPage,
                    seed = feedSeed,
                    prefCats = engagement.topPreferredCategories(5),
                    excludeIds = existingIds,
                )
            }.onSuccess { pageResponse ->
                val pageItems = engagement.rerankLocally(pageResponse.items)
                // Deduplicates the page on the client as well. seen.add returns false for ids
                // already in endlessItems or repeated within the page, so only the first
                // occurrence of each id is kept.
                _state.update { cur ->
                    val seen = cur.endlessItems.map { it.id }.toHashSet()
                    val unique = pageItems.filter { seen.add(it.id) }
                    val nativeMap = cur.endlessNativeSlots.toMutableMap()
                    val slot = pageResponse.nativeSlot
                    // A native slot is placed only when the page added new items and fewer slots
                    // than maxAdsPerSession are already placed. Its map key is an absolute index
                    // into endlessItems.
                    if (slot != null && unique.isNotEmpty() && nativeMap.size < pageResponse.adConfig.maxAdsPerSession) {
                        // РСЯ-слот не показывается, если в корзине уже есть товары и так задано в adConfig.
                        val suppressForCart = slot.kind == "rsya_native" &&
                            pageResponse.adConfig.suppressIfCartNonEmpty &&
                            cur.cartCount > 0
                        if (!suppressForCart) {
                            // The slot position is clamped into the new items and then offset by
                            // the existing count. With 20 existing items, 10 new ones and
                            // slot.insertAt = 2, the value is clamped to 4 and the key is 24. With
                            // only 3 new items the range is 3..3, so the key is 23.
                            val insertAt = (cur.endlessItems.size +
                                slot.insertAt.coerceIn(minOf(4, unique.size), unique.size))
                            // A slot whose index matches an existing key replaces the earlier
                            // slot.
                            nativeMap[insertAt] = slot
                        }
                    }
                    // hasMore turns false when the server reports no more pages or when the page
                    // added nothing new, so duplicate-only pages stop the paging. The page's
                    // adConfig replaces the stored one.
                    cur.copy(
                        endlessLoading = false,
                        endlessItems = cur.endlessItems + unique,
                        cartQtyMap = cur.cartQtyMap.plusServerQty(unique),
                        endlessNativeSlots = nativeMap,
                        endlessPage = nextPage,
                        endlessHasMore = pageResponse.hasMore && unique.isNotEmpty(),
                        adConfig = pageResponse.adConfig,
                    )
                }
            }.onFailure {
                // On failure the page counter and hasMore stay unchanged, so the next call
                // requests the same page again.
                _state.update { it.copy(endlessLoading = false) }
            }
        }
    }

    /**
     * Only swipes past the first photo (slideIdx > 0) count. They record a +1.5 category signal
     * and the slide index.
     */
    fun onCardPhotoSwiped(productId: Int, categoryName: String, slideIdx: Int) {
        if (slideIdx <= 0) return
        engagement.recordCategorySignal(categoryName, 1.5)
        analytics.track("card_photo_swipe", productId = productId, extra = mapOf("slide_idx" to slideIdx))
    }

    /**
     * Maps the slot's targetScreen to a route: "swipe" and "catalog_discount" have their own
     * targets, and any other value opens the kits-only catalog.
     */
    fun onNativeSlotClick(slot: NativeFeedSlotDto) {
        analytics.track("ad_click", null, slot.slotId)
        when (slot.targetScreen) {
            "swipe" -> navigate(AppRoute.SwipeDiscovery)
            "catalog_discount" -> navigate(AppRoute.CatalogFeed(title = "Скидки и выгода", categorySlug = "discount"))
            else -> navigate(AppRoute.CatalogFeed(title = "Выгодные комплекты", kitsOnly = true))
        }
    }

    /**
     * Default arguments are read from state at call time, so loadCatalog() with no arguments
     * reloads the current query, category and filter on page 1. Each page replaces catalog rather
     * than appending to it.
     */
    fun loadCatalog(
        query: String = _state.value.activeQuery,
        categorySlug: String? = _state.value.activeCategorySlug,
        filter: CatalogFilterState = _state.value.catalogFilter,
        page: Int = 1,
    ) {
        scope.launch {
            // Stores the requested parameters before the request so the screen shows them while
            // loading.
            _state.update {
                it.copy(
                    catalogLoading = true,
                    activeQuery = query,
                    activeCategorySlug = categorySlug,
                    catalogFilter = filter,
                )
            }
            runCatching {
                repo.fetchCatalog(
                    query = query,
                    categorySlug = categorySlug,
                    sort = filter.sort,
                    priceMin = filter.priceMin,
                    priceMax = filter.priceMax,
                    kitsOnly = filter.kitsOnly,
                    singleOnly = filter.singleOnly,
                    color = filter.color,
                    material = filter.material,
                    page = page,
                )
            }.onSuccess { data ->
                val catalogFavs = data.items.filter { it.isFav }.map { it.id }.toSet()
                // The catalog is replaced by the returned page. favIds only gains the page's
                // favorites and never loses ids here.
                _state.update {
                    it.copy(
                        catalogLoading = false,
                        catalog = data,
                        cartQtyMap = it.cartQtyMap.plusServerQty(data.items),
                        favIds = it.favIds + catalogFavs,
                    )
                }
            }.onFailure { e ->
                _state.update { it.copy(catalogLoading = false) }
                // The failure leaves the previous catalog in place and only shows a snackbar.
                _snackbars.tryEmit(e.message ?: "Не удалось загрузить каталог")
            }
        }
    }

    /**
     * The raw input is stored on every keystroke. The pending job is cancelled before the length
     * check, so a shortened input also stops an in-flight suggestion.
     */
    fun updateSearchInput(text: String) {
        _state.update { it.copy(searchInput = text) }
        suggestJob?.cancel()
        // The length check uses trimmed text, for example " a " counts as one character and clears
        // the suggestions.
        if (text.trim().length < 2) {
            _state.update { it.copy(suggest = null, suggestLoading = false) }
            return
        }
        // Debounce подсказок: предыдущий запрос отменяется при каждом вводе.
        suggestJob = scope.launch {
            // If another keystroke cancels the job during this 200 ms delay, no request is sent.
            // Only input that stays unchanged for 200 ms reaches the repository.
            delay(200)
            _state.update { it.copy(suggestLoading = true) }
            // The request uses the trimmed text captured when this job was launched.
            runCatching { repo.fetchSearchSuggest(text.trim()) }
                .onSuccess { sug ->
                    _state.update { it.copy(suggestLoading = false, suggest = sug) }
                }
                .onFailure {
                    _state.update { it.copy(suggestLoading = false) }
                }
        }
    }

    /**
     * The previous pdp stays in state while loading and is replaced only on success or cleared on
     * failure.
     */
    fun loadPdp(slug: String, recSource: String? = null) {
        scope.launch {
            _state.update { it.copy(pdpLoading = true, pdpError = null) }
            runCatching { repo.fetchProductDetail(slug, recSource) }
                .onSuccess { product: ProductDetailDto ->
                    engagement.recordCategorySignal(product.categoryName, 1.0)
                    analytics.track(
                        "view",
                        productId = product.id,
                        recSource = recSource,
                    )
                    _state.update { cur ->
                        val nextCart = cur.cartQtyMap.plusServerQty(product.similar + product.complementary).toMutableMap().apply {
                            if (product.inCartQty > 0) put(product.id, product.inCartQty)
                            else remove(product.id)
                        }
                        // Favorite membership for this product follows the server's isFav in both
                        // directions.
                        val nextFav = if (product.isFav) cur.favIds + product.id else cur.favIds - product.id
                        val photo = product.gallery.firstOrNull()?.thumb.orEmpty()
                        // At most four gallery thumbnails are kept for the card. The first one is
                        // also used as imageUrl, or an empty string when there is no gallery.
                        val galleryUrls = product.gallery.map { g -> g.thumb }.take(4)
                        // Builds a compact card for the recently viewed list from the detail data,
                        // marked with the badge label "recently_viewed".
                        val rv = ProductCardDto(
                            id = product.id,
                            sku = product.sku,
                            slug = product.slug,
                            title = product.title,
                            priceRub = product.priceRub,
                            oldPriceRub = product.oldPriceRub,
                            discountPct = product.discountPct,
                            kitQty = product.kitQty,
                            ratingAvg = product.ratingAvg,
                            reviewCount = product.reviewCount,
                            imageUrl = photo,
                            galleryThumbs = galleryUrls,
                            categoryName = product.categoryName,
                            trademark = product.trademark,
                            inCartQty = product.inCartQty,
                            isFav = product.isFav,
                            badgeLabel = "recently_viewed",
                        )
                        // The newest view goes first and any earlier entry with the same id is
                        // removed, then the list is capped at 12. Viewing a product that sits
                        // fifth moves it to the front without duplicating it.
                        val recent = (listOf(rv) + cur.recentlyViewed.filter { x -> x.id != product.id })
                            .take(12)
                        cur.copy(
                            pdp = product,
                            recentlyViewed = recent,
                            pdpLoading = false,
                            cartQtyMap = nextCart,
                            favIds = nextFav,
                        )
                    }
                    // Reranks the home feed so the view signal recorded above takes effect.
                    rerankCurrentHome()
                }
                .onFailure { e ->
                    _state.update {
                        it.copy(
                            pdpLoading = false,
                            // Dropping the previous product lets the screen show this error.
                            pdp = null,
                            pdpError = e.message ?: "Ошибка загрузки товара",
                        )
                    }
                }
        }
    }

    /**
     * The quantity is clamped to 0..20, so 25 becomes 20 and −1 becomes 0, which removes the item.
     */
    fun setCartQty(productId: Int, nextQty: Int, recSource: String? = null) {
        val q = nextQty.coerceIn(0, 20)
        val prevMap = _state.value.cartQtyMap
        val prevCount = _state.value.cartCount
        val prevQty = prevMap[productId] ?: 0

        // Only increases count as add-to-cart, with a +3.0 signal when the category can be found
        // and an analytics event. Decreases are neither signalled nor tracked.
        if (q > prevQty) {
            val cat = findCategoryForProduct(productId)
            if (cat != null) engagement.recordCategorySignal(cat, 3.0)
            analytics.track("add_to_cart", productId = productId, recSource = recSource)
        }

        // Оптимистичное обновление; при ошибке откатываемся к prevMap/prevCount.
        val optimisticMap = prevMap.toMutableMap().apply {
            if (q == 0) remove(productId) else put(productId, q)
        }
        // The count moves by the change in this item's quantity. With count 5, old quantity 2 and
        // new quantity 4, the count becomes 7; it never goes below 0.
        val optimisticCount = (prevCount - prevQty + q).coerceAtLeast(0)
        _state.update { it.copy(cartQtyMap = optimisticMap, cartCount = optimisticCount) }

        scope.launch {
            // The server's quantity and total count replace the optimistic values; a quantity of 0
            // or less removes the entry.
            runCatching { repo.setCartQty(productId, q, recSource) }
                .onSuccess { (newQty, count) ->
                    _state.update { cur ->
                        val m = cur.cartQtyMap.toMutableMap()
                        if (newQty <= 0) m.remove(productId) else m[productId] = newQty
                        cur.copy(cartQtyMap = m, cartCount = count)
                    }
                    // The cart is reloaded silently only when the cart tab or the checkout route
                    // is showing.
                    if (_state.value.activeTab == MainTab.CART ||
                        _state.value.currentRoute is AppRoute.Checkout
                    ) loadCart(silent = true)
                }
                .onFailure {
                    // Restores the map and count captured before the optimistic change.
                    _state.update { cur ->
                        cur.copy(cartQtyMap = prevMap, cartCount = prevCount)
                    }
                    _snackbars.tryEmit("Не удалось обновить корзину")
                }
        }
    }

    /**
     * Whether the product becomes a favorite is decided from favIds at call time.
     */
    fun toggleFavorite(productId: Int) {
        val prevFav = _state.value.favIds
        val prevCount = _state.value.favCount
        val willBeFav = productId !in prevFav

        // Only adding a favorite records a +2.0 signal, tracks the event and reranks the feed;
        // removing one records nothing.
        if (willBeFav) {
            val cat = findCategoryForProduct(productId)
            if (cat != null) engagement.recordCategorySignal(cat, 2.0)
            analytics.track("favorite", productId = productId)
            rerankCurrentHome()
        }

        // Optimistic update: the count moves by one and never goes below 0.
        _state.update {
            it.copy(
                favIds = if (willBeFav) prevFav + productId else prevFav - productId,
                favCount = (prevCount + if (willBeFav) 1 else -1).coerceAtLeast(0),
            )
        }

        scope.launch {
            // The server's active flag and count replace the optimistic values.
            runCatching { repo.toggleFavorite(productId) }
                .onSuccess { (active, count) ->
                    _state.update { cur ->
                        val favs = if (active) cur.favIds + productId else cur.favIds - productId
                        cur.copy(favIds = favs, favCount = count)
                    }
                    // The favorites tab reloads so its list matches the new state.
                    if (_state.value.activeTab == MainTab.FAVORITES) loadFavorites()
                }
                .onFailure {
                    // Restores the favorite set and count captured before the optimistic change.
                    _state.update {
                        it.copy(favIds = prevFav, favCount = prevCount)
                    }
                }
        }
    }

    /**
     * Checks the open product first, then the home lists and the current catalog page. A product
     * seen only in favorites, the endless feed or recently viewed returns null, so callers record
     * no category signal for it.
     */
    private fun findCategoryForProduct(pid: Int): String? {
        val st = _state.value
        st.pdp?.takeIf { it.id == pid }?.let { return it.categoryName }
        val pool = (st.home?.personalFeed.orEmpty()) +
            st.home?.kits.orEmpty() +
            st.home?.hits.orEmpty() +
            st.catalog?.items.orEmpty()
        return pool.firstOrNull { it.id == pid }?.categoryName
    }

    /**
     * The promo code defaults to the current input. The work runs in loadCartBody with the silent
     * flag and promo passed through.
     */
    fun loadCart(promo: String = _state.value.promoInput, silent: Boolean = false) {
        scope.launch { loadCartBody(silent, promo) }
    }

    /**
     * The trimmed code is stored and used for the reload.
     */
    fun applyPromo(code: String) {
        _state.update { it.copy(promoInput = code.trim()) }
        loadCart(code.trim())
    }

    /**
     * The server list fully replaces favorites, favIds and favCount, so ids missing from it are
     * dropped.
     */
    fun loadFavorites() {
        scope.launch {
            _state.update { it.copy(favoritesLoading = true) }
            runCatching { repo.fetchFavorites() }
                .onSuccess { list ->
                    _state.update {
                        it.copy(
                            favoritesLoading = false,
                            favorites = list,
                            cartQtyMap = it.cartQtyMap.plusServerQty(list),
                            favIds = list.map { c -> c.id }.toSet(),
                            favCount = list.size,
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(favoritesLoading = false) }
                }
        }
    }

    /**
     * The pickup list loads only when the sheet opens and no points are loaded yet.
     */
    fun openPvzSheet(open: Boolean) {
        _state.update { it.copy(showPvzSheet = open) }
        if (open && _state.value.pvzList.isEmpty()) {
            loadPvzForCity(_state.value.selectedCity)
        }
    }

    /**
     * selectedCity is set as soon as loading starts, even if the request then fails.
     */
    fun loadPvzForCity(city: String) {
        scope.launch {
            _state.update { it.copy(pvzLoading = true, selectedCity = city) }
            runCatching { repo.fetchPvzList(city) }
                .onSuccess { points ->
                    _state.update { cur ->
                        val match = points.firstOrNull { it.pvzId == cur.selectedPvzId } ?: points.firstOrNull()
                        if (match != null) {
                            repo.setSavedCity(city)
                            repo.setSavedPvzId(match.pvzId)
                            repo.setSavedPvzAddress(match.address)
                        }
                        cur.copy(
                            pvzLoading = false,
                            pvzList = points,
                            selectedPvzId = match?.pvzId ?: cur.selectedPvzId,
                            selectedPvzAddress = match?.address ?: cur.selectedPvzAddress,
                        )
                    }
                }
                .onFailure {
                    _state.update { it.copy(pvzLoading = false) }
                }
        }
    }

    /**
     * Saves the city, id and address, tracks the choice, updates state and closes the sheet.
     */
    fun pickPvz(pt: PvzPointDto) {
        repo.setSavedCity(pt.city)
        repo.setSavedPvzId(pt.pvzId)
        repo.setSavedPvzAddress(pt.address)
        analytics.track("pvz_selected", null, pt.pvzId, extra = mapOf("city" to pt.city))
        _state.update {
            it.copy(
                selectedCity = pt.city,
                selectedPvzId = pt.pvzId,
                selectedPvzAddress = pt.address,
                showPvzSheet = false,
            )
        }
        _snackbars.tryEmit("Пункт выдачи выбран · Доставка 0 ₽")
    }

    fun submitOrder(
        name: String,
        phone: String,
        email: String,
        paymentMethod: String,
        consentPdn: Boolean,
        consentMarketing: Boolean,
    ) {
        // Without personal-data consent no request is made; only the snackbar is shown.
        if (!consentPdn) {
            _snackbars.tryEmit("Подтвердите согласие на обработку ПДн (152-ФЗ)")
            return
        }
        // City, pickup point and promo code are read from this snapshot taken before the coroutine
        // starts.
        val s = _state.value
        scope.launch {
            _state.update { it.copy(checkoutSubmitting = true) }
            runCatching {
                repo.submitCheckout(
                    name = name,
                    phone = phone,
                    email = email,
                    city = s.selectedCity,
                    pvzId = s.selectedPvzId,
                    pvzAddress = s.selectedPvzAddress,
                    paymentMethod = paymentMethod,
                    promoCode = s.promoInput,
                    consentPdn = consentPdn,
                    consentMarketing = consentMarketing,
                )
            }.onSuccess { result ->
                analytics.track(
                    "purchase",
                    null,
                    result.orderNumber,
                    extra = mapOf("revenue" to result.totalRub),
                )
                // Flushes analytics right after the purchase event.
                analytics.flushNow()
                // The back stack becomes only the success route, so going back from it lands on
                // the tab root. Cart quantities, count and cart data are cleared locally.
                _state.update {
                    it.copy(
                        checkoutSubmitting = false,
                        backStack = listOf(AppRoute.OrderSuccess(result)),
                        cartQtyMap = emptyMap(),
                        cartCount = 0,
                        cart = null,
                    )
                }
                // Reloads orders so the new order appears in the profile.
                loadOrders()
            }.onFailure { e ->
                _state.update { it.copy(checkoutSubmitting = false) }
                _snackbars.tryEmit(e.message ?: "Ошибка оформления заказа")
            }
        }
    }

    /**
     * Failures are ignored and the previous orders stay in state.
     */
    fun loadOrders() {
        scope.launch {
            runCatching { repo.fetchOrders() }
                .onSuccess { orders -> _state.update { it.copy(orders = orders) } }
        }
    }

    /**
     * On success, seller info and the app version policy are taken from health, replacing the
     * values that came with home. Failures leave state unchanged.
     */
    fun loadHealth() {
        scope.launch {
            runCatching { repo.fetchHealth() }
                .onSuccess { info ->
                    _state.update {
                        it.copy(
                            ozonHealth = info,
                            sellerInfo = info.seller,
                            appVersionPolicy = info.appVersion,
                        )
                    }
                }
        }
    }

    /**
     * Dismissal is kept only in state and is not saved through the repository, unlike the theme
     * override.
     */
    fun dismissSoftUpdate() = _state.update { it.copy(softUpdateDismissed = true) }
    /**
     * Saves the override through the repository, then mirrors it in state; null is passed through
     * unchanged.
     */
    fun toggleDarkTheme(dark: Boolean?) {
        repo.setDarkThemeOverride(dark)
        _state.update { it.copy(darkThemeOverride = dark) }
    }
    /**
     * Lets callers outside the store show a message through the same snackbar flow.
     */
    fun emitSnackbar(msg: String) {
        _snackbars.tryEmit(msg)
    }
}
