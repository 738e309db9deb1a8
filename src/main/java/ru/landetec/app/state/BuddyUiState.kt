/*
 * Holds one immutable snapshot of the app's UI state: navigation stack, city and pickup point,
 * home feed and its paged endless list, story and streak state, barcode lookup, cart quantities
 * and favourites, catalog, search, product detail, cart, orders, seller info and the update
 * policy. Most fields default to empty, null or false. The home loading flag starts true. The
 * class adds getters that derive the visible route, the update prompts, the department list, the
 * stories and the swipe deck.
 */
package ru.landetec.app.state

import ru.landetec.app.data.AdConfigDto
import ru.landetec.app.data.AppVersionPolicyDto
import ru.landetec.app.data.BarcodeLookupResult
import ru.landetec.app.data.CartPayload
import ru.landetec.app.data.CatalogPayload
import ru.landetec.app.data.DailyStreakState
import ru.landetec.app.data.DepartmentDto
import ru.landetec.app.data.HomePayload
import ru.landetec.app.data.NativeFeedSlotDto
import ru.landetec.app.data.OrderSummaryDto
import ru.landetec.app.data.OzonHealthDto
import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.data.PvzPointDto
import ru.landetec.app.data.SearchSuggestPayload
import ru.landetec.app.data.SellerInfoDto
import ru.landetec.app.data.StoryDto

/**
 * As a data class it gets structural equality and copy, so a snapshot can be replaced by one that
 * differs only in the changed fields.
 */
data class BuddyUiState(
    val activeTab: MainTab = MainTab.HOME,
    val backStack: List<AppRoute> = emptyList(),
    val darkThemeOverride: Boolean? = null,
    val selectedCity: String = "Москва",
    val selectedPvzId: String = "OZ-MSK-001",
    val selectedPvzAddress: String = "Пункт выдачи · Бесплатно",
    val pvzList: List<PvzPointDto> = emptyList(),
    val pvzLoading: Boolean = false,
    val showPvzSheet: Boolean = false,
    val homeLoading: Boolean = true,
    val homeRefreshing: Boolean = false,
    val homeError: String? = null,
    val home: HomePayload? = null,
    val bundledDepartments: List<DepartmentDto> = emptyList(),
    val endlessItems: List<ProductCardDto> = emptyList(),
    val endlessNativeSlots: Map<Int, NativeFeedSlotDto> = emptyMap(),
    val endlessPage: Int = 0,
    val endlessLoading: Boolean = false,
    val endlessHasMore: Boolean = true,
    val recentlyViewed: List<ProductCardDto> = emptyList(),
    val adConfig: AdConfigDto = AdConfigDto(),
    val activeStoryIndex: Int? = null,
    val viewedStoryIds: Set<String> = emptySet(),
    val streak: DailyStreakState = DailyStreakState(),
    val showBarcodeSheet: Boolean = false,
    val barcodeLoading: Boolean = false,
    val barcodeResult: BarcodeLookupResult? = null,
    /** The one source of a card's quantity: every card shows cartQtyMap[id] ?: 0. */
    val cartQtyMap: Map<Int, Int> = emptyMap(),
    val favIds: Set<Int> = emptySet(),
    val cartCount: Int = 0,
    val favCount: Int = 0,
    val catalogLoading: Boolean = false,
    val catalog: CatalogPayload? = null,
    val catalogFilter: CatalogFilterState = CatalogFilterState(),
    val activeCategorySlug: String? = null,
    val activeQuery: String = "",
    val searchInput: String = "",
    val suggestLoading: Boolean = false,
    val suggest: SearchSuggestPayload? = null,
    val pdpLoading: Boolean = false,
    val pdpError: String? = null,
    val pdp: ProductDetailDto? = null,
    val cartLoading: Boolean = false,
    val cart: CartPayload? = null,
    val promoInput: String = "",
    val checkoutSubmitting: Boolean = false,
    val favoritesLoading: Boolean = false,
    val favorites: List<ProductCardDto> = emptyList(),
    val orders: List<OrderSummaryDto> = emptyList(),
    val ozonHealth: OzonHealthDto? = null,
    val sellerInfo: SellerInfoDto = SellerInfoDto(),
    val appVersionPolicy: AppVersionPolicyDto = AppVersionPolicyDto(),
    val softUpdateDismissed: Boolean = false,
) {
    // The last back-stack entry is the visible screen. An empty stack means Root.
    val currentRoute: AppRoute get() = backStack.lastOrNull() ?: AppRoute.Root

    // The installed build's version code is 1.
    val forceUpdateRequired: Boolean get() = 1 < appVersionPolicy.minSupportedCode
    // Force update holds when minSupportedCode exceeds 1, and it suppresses the soft prompt. With
    // minSupportedCode 1, latestCode 3 and no dismissal, the soft prompt shows. With
    // minSupportedCode 2, only force update holds.
    val softUpdateAvailable: Boolean
        get() = !forceUpdateRequired && !softUpdateDismissed &&
                appVersionPolicy.latestCode > 1

    // The home departments are used only when home is loaded and its list is non-empty. Otherwise
    // the bundled list is used, so an empty server list still falls back.
    val departments: List<DepartmentDto>
        get() = home?.departments?.takeIf { it.isNotEmpty() } ?: bundledDepartments
    // This stays empty until home loads.
    val stories: List<StoryDto> get() = home?.stories ?: emptyList()
    val swipeDeck: List<ProductCardDto>
        get() {
            // No home means an empty deck.
            val h = home ?: return emptyList()
            // The order is personalFeed, then hits, then kits. distinctBy keeps the first card per
            // id, so a product in both personalFeed and hits keeps its personalFeed position.
            return (h.personalFeed + h.hits + h.kits).distinctBy { it.id }
        }
}
