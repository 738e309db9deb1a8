/*
 * Builds the app's one top-level screen from the store's state and sends every user action back to
 * the store as a method call. It collects the store's state flow and picks a screen from the
 * current route, or, on the root route, from the active tab. Navigation and all other state live
 * in the store, so the shell holds almost no state of its own. The bottom bar appears only on the
 * root route. The pickup-point sheet, barcode sheet, story viewer and update dialogs are drawn
 * after the Scaffold, each shown by a state check, so they cover whatever route is on screen.
 * Snackbar texts come from a separate store flow that is collected once for the shell's lifetime.
 */
package ru.landetec.app

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarDefaults
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.state.AppRoute
import ru.landetec.app.state.BuddyStore
import ru.landetec.app.state.MainTab
import ru.landetec.app.ui.components.BarcodeLookupSheet
import ru.landetec.app.ui.components.PvzPickerSheet
import ru.landetec.app.ui.components.StoryViewerDialog
import ru.landetec.app.ui.screens.CartScreen
import ru.landetec.app.ui.screens.CatalogFeedScreen
import ru.landetec.app.ui.screens.CatalogRootScreen
import ru.landetec.app.ui.screens.CheckoutScreen
import ru.landetec.app.ui.screens.FavoritesScreen
import ru.landetec.app.ui.screens.HomeScreen
import ru.landetec.app.ui.screens.OrderSuccessScreen
import ru.landetec.app.ui.screens.ProductDetailScreen
import ru.landetec.app.ui.screens.ProfileScreen
import ru.landetec.app.ui.screens.SearchScreen
import ru.landetec.app.ui.screens.SwipeDiscoveryScreen
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.BuddyMotion

/**
 * Recomposes on every state emission. The only local state is the remembered snackbar host. Each
 * callback passed to a screen or sheet calls exactly one store method, except search submit and
 * category pick (pop, then navigate) and story add-to-cart (add, then snackbar).
 */
@Composable
fun LandeTecRootShell(store: BuddyStore) {
    // Reading the state through a delegate means any emission recomposes the shell, and with it
    // the screen being shown, which receives the whole state object.
    val state by store.state.collectAsState()
    // Remembered so the same host survives recompositions. A new host on each pass would lose the
    // snackbar that is showing and break the collector below, which holds a reference to it.
    val snackbarHost = remember { SnackbarHostState() }
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // Keyed on Unit, so collection starts once when the shell enters composition and is cancelled
    // when it leaves. Because showSnackbar suspends until the current snackbar is dismissed or
    // times out, messages are shown one at a time in the order they were emitted.
    LaunchedEffect(Unit) {
        store.snackbars.collect { message -> snackbarHost.showSnackbar(message) }
    }
    // Active when a route has been pushed or a tab other than HOME is selected. On HOME with an
    // empty back stack it is disabled, so the system back action passes through to the default
    // behaviour.
    BackHandler(enabled = state.backStack.isNotEmpty() || state.activeTab != MainTab.HOME) { store.popBack() }

    // The route is derived by the store. The shell never keeps its own copy, so the back stack and
    // the screen shown cannot drift apart.
    val route = state.currentRoute
    // Pushed routes get the full height. Only the root route, which holds the five tabs, reserves
    // space for the bar.
    val showBottom = route == AppRoute.Root
    // Captured during composition because the update-button onClick lambdas are not composable and
    // cannot read LocalContext themselves.
    val appContext = LocalContext.current

    Scaffold(
        bottomBar = {
            if (showBottom) {
                // The Column paints the nav surface behind both the divider and the bar. With zero
                // tonal elevation on the bar, the two read as one strip of a single colour.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(ext.navSurface),
                ) {
                    // A thin hairline separates the bar from the content scrolling above it.
                    HorizontalDivider(thickness = 0.75.dp, color = ext.hairline)
                    // Default window insets pad the bar above the system navigation area, so the
                    // items are not drawn under gesture or button bars.
                    NavigationBar(
                        containerColor = ext.navSurface,
                        tonalElevation = 0.dp,
                        windowInsets = NavigationBarDefaults.windowInsets,
                    ) {
                        // One item per MAIN_TABS entry, in list order, so reordering that list
                        // reorders the bar.
                        MAIN_TABS.forEach { item ->
                            val selected = state.activeTab == item.tab
                            // Only cart and favorites carry counts. Every other tab gets 0, which
                            // the check below turns into no badge at all.
                            val badgeCount = when (item.tab) {
                                MainTab.CART -> state.cartCount
                                MainTab.FAVORITES -> state.favCount
                                else -> 0
                            }
                            NavigationBarItem(
                                selected = selected,
                                onClick = { store.selectTab(item.tab) },
                                icon = {
                                    BadgedBox(
                                        badge = {
                                            if (badgeCount > 0) {
                                                // Drawn only for a positive count, so an empty cart
                                                // or favorites list shows a bare icon and no red
                                                // dot.
                                                Badge(
                                                    containerColor = ext.salePrice,
                                                    contentColor = Color.White,
                                                ) {
                                                    // Caps the text at three characters: a count of 150
                                                    // shows "99+", 99 shows "99" and 7 shows "7".
                                                    Text(
                                                        if (badgeCount > 99) "99+" else "$badgeCount",
                                                        fontSize = 10.sp,
                                                    )
                                                }
                                            }
                                        },
                                    ) {
                                        // The filled variant marks the selected tab and the
                                        // outline variant marks the others. The label doubles as
                                        // the accessibility description.
                                        Icon(
                                            imageVector = if (selected) item.iconFilled else item.iconOutline,
                                            contentDescription = item.label,
                                            modifier = Modifier.size(23.dp),
                                        )
                                    }
                                },
                                label = {
                                    Text(
                                        item.label,
                                        maxLines = 1,
                                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.5.sp),
                                    )
                                },
                                colors = NavigationBarItemDefaults.colors(
                                    selectedIconColor = cs.primary,
                                    selectedTextColor = cs.primary,
                                    indicatorColor = ext.primaryTint,
                                    unselectedIconColor = ext.textMuted,
                                    unselectedTextColor = ext.textMuted,
                                ),
                            )
                        }
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHost) },
        containerColor = cs.background,
    ) { inner ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(bottom = if (showBottom) inner.calculateBottomPadding() else 0.dp),
        ) {
            // Animates only when the route value changes. Switching tabs keeps the route at Root,
            // so tab changes swap content without this transition.
            AnimatedContent(
                targetState = route,
                // Pushed routes slide in from the side; returning to the root slides the old screen out.
                transitionSpec = {
                    if (targetState != AppRoute.Root) {
                        // The offset lambda gets the full width, so on a 1080 px wide container
                        // the new screen starts 216 px to the right and slides in over 240 ms
                        // while fading in over 180 ms.
                        slideInHorizontally(
                            tween(240, easing = BuddyMotion.snappyEaseOut),
                        ) { it / 5 } + fadeIn(tween(180)) togetherWith
                            // The outgoing screen fades in 140 ms, quicker than the incoming fade,
                            // so the old screen is mostly gone before the new one settles.
                            fadeOut(tween(140))
                    } else {
                        // Going back to Root reverses the motion. The root fades in, and the
                        // leaving screen slides a fifth of its width to the right while fading
                        // out.
                        fadeIn(tween(180)) togetherWith
                            slideOutHorizontally(
                                tween(200),
                            ) { it / 5 } + fadeOut(tween(140))
                    }
                },
                label = "route_transition",
            ) { current ->
                when (current) {
                    // Root has no screen of its own. The active tab decides which of the five tab
                    // screens fills it.
                    AppRoute.Root -> when (state.activeTab) {
                        // Home wires the most actions. Category taps hand over a ready route. The
                        // promo callback only emits the confirmation snackbar from here. Refresh
                        // reloads with initial = false, and reaching the end of the endless list
                        // asks the store for the next page.
                        MainTab.HOME -> HomeScreen(
                            state = state,
                            onPvzClick = { store.openPvzSheet(true) },
                            onSearchClick = { store.navigate(AppRoute.Search) },
                            onBarcodeClick = { store.openBarcodeSheet(true) },
                            onSwipeClick = { store.navigate(AppRoute.SwipeDiscovery) },
                            onStoryClick = { store.openStory(it) },
                            onStreakClick = { store.checkInDailyStreak() },
                            onBrandsClick = { store.selectTab(MainTab.CATALOG) },
                            onCategoryClick = { store.navigate(it) },
                            onProductOpen = { slug, src -> store.navigate(AppRoute.ProductDetail(slug, src)) },
                            onQuickAdd = { id, qty, src -> store.setCartQty(id, qty, src) },
                            onFavToggle = { store.toggleFavorite(it) },
                            onRefresh = { store.loadHome(initial = false) },
                            onPromoApply = { code ->
                                store.emitSnackbar("Промокод $code скопирован")
                            },
                            onProfileClick = { store.selectTab(MainTab.PROFILE) },
                            onEndlessScrollEnd = { store.loadNextEndlessPage() },
                            onCardPhotoSwipe = { id, cat, idx -> store.onCardPhotoSwiped(id, cat, idx) },
                            onNativeSlotClick = { slot -> store.onNativeSlotClick(slot) },
                        )
                        // Tiles supply their own route, so the shell does not know which catalog
                        // screen a tile opens.
                        MainTab.CATALOG -> CatalogRootScreen(
                            departments = state.departments,
                            onSearchClick = { store.navigate(AppRoute.Search) },
                            onTileClick = { store.navigate(it) },
                        )
                        // Favorites callbacks attach the fixed source "favorites" to product opens
                        // and cart changes instead of taking one from the screen.
                        MainTab.FAVORITES -> FavoritesScreen(
                            state = state,
                            onProductOpen = { slug -> store.navigate(AppRoute.ProductDetail(slug, "favorites")) },
                            onQuickAdd = { id, qty -> store.setCartQty(id, qty, "favorites") },
                            onFavToggle = { store.toggleFavorite(it) },
                            onBrowseCatalog = { store.selectTab(MainTab.CATALOG) },
                        )
                        // Quantity changes are tagged "cart". Checkout is pushed as a route, so
                        // back from checkout returns to the cart tab.
                        MainTab.CART -> CartScreen(
                            state = state,
                            onQtyChange = { id, qty -> store.setCartQty(id, qty, "cart") },
                            onProductOpen = { slug -> store.navigate(AppRoute.ProductDetail(slug, "cart")) },
                            onPromoChange = { store.applyPromo(it) },
                            onCheckout = { store.navigate(AppRoute.Checkout) },
                            onBrowseCatalog = { store.selectTab(MainTab.CATALOG) },
                        )
                        MainTab.PROFILE -> ProfileScreen(
                            state = state,
                            onPvzClick = { store.openPvzSheet(true) },
                            onDarkModeChange = { store.toggleDarkTheme(it) },
                            onStreakCheckIn = { store.checkInDailyStreak() },
                            onPromoReferralCopy = { code ->
                                store.emitSnackbar("Промокод $code скопирован")
                            },
                        )
                    }
                    // Submit and category pick pop Search before pushing the feed. Without the
                    // pop, back from the results would land on Search again instead of the screen
                    // that opened it.
                    AppRoute.Search -> SearchScreen(
                        state = state,
                        onQueryChange = { store.updateSearchInput(it) },
                        onSearchSubmit = { q ->
                            store.popBack()
                            store.navigate(AppRoute.CatalogFeed("Поиск: $q", query = q))
                        },
                        onCategoryPick = { slug, label ->
                            store.popBack()
                            store.navigate(AppRoute.CatalogFeed(label, categorySlug = slug))
                        },
                        onProductOpen = { slug -> store.navigate(AppRoute.ProductDetail(slug, "search")) },
                        onBarcodeClick = { store.openBarcodeSheet(true) },
                        onBack = { store.popBack() },
                    )
                    // Swipe likes and skips go to the store, and the liked count shown comes from
                    // the streak state, not from the deck.
                    AppRoute.SwipeDiscovery -> SwipeDiscoveryScreen(
                        // Taken once the home lists are there: swipes rerank them, which must not reshuffle the deck.
                        deck = remember(state.home == null) { state.swipeDeck },
                        likedSessionCount = state.streak.swipeLikesCount,
                        onBack = { store.popBack() },
                        onSwipeLike = { store.onSwipeLike(it) },
                        onSwipeSkip = { store.onSwipeSkip(it) },
                        onAddCart = { store.setCartQty(it.id, 1, "swipe_discovery") },
                        onOpenProduct = { card -> store.navigate(AppRoute.ProductDetail(card.slug, "swipe_discovery")) },
                    )
                    is AppRoute.CatalogFeed -> CatalogFeedScreen(
                        state = state,
                        route = current,
                        onBack = { store.popBack() },
                        onSearchClick = { store.navigate(AppRoute.Search) },
                        onSubcatClick = { slug, _ ->
                            store.loadCatalog(categorySlug = slug, filter = state.catalogFilter, page = 1)
                        },
                        onFilterChange = { next -> store.loadCatalog(filter = next, page = 1) },
                        onProductOpen = { slug, src -> store.navigate(AppRoute.ProductDetail(slug, src)) },
                        onQuickAdd = { id, qty, src -> store.setCartQty(id, qty, src) },
                        onFavToggle = { store.toggleFavorite(it) },
                    )
                    is AppRoute.ProductDetail -> ProductDetailScreen(
                        state = state,
                        onBack = { store.popBack() },
                        onOpenRecommendation = { slug, src -> store.navigate(AppRoute.ProductDetail(slug, src)) },
                        onQuickAdd = { id, qty, src -> store.setCartQty(id, qty, src) },
                        onFavToggle = { store.toggleFavorite(it) },
                        onOpenCartTab = { store.selectTab(MainTab.CART) },
                        onLoadPdp = { store.loadPdp(current.slug, current.recSource) },
                    )
                    // The six checkout form values are passed through in the same order the
                    // store's submitOrder takes them.
                    AppRoute.Checkout -> CheckoutScreen(
                        state = state,
                        onBack = { store.popBack() },
                        onPvzClick = { store.openPvzSheet(true) },
                        onSubmit = { name, phone, email, payMethod, consentPdn, consentMarketing ->
                            store.submitOrder(name, phone, email, payMethod, consentPdn, consentMarketing)
                        },
                    )
                    is AppRoute.OrderSuccess -> OrderSuccessScreen(
                        result = current.result,
                        onContinueShopping = { store.selectTab(MainTab.HOME) },
                    )
                }
            }
        }
    }

    // Placed after the Scaffold so the sheet composes above any route, including pushed ones.
    // Dismissal clears the flag through the store and does not hide the sheet locally.
    if (state.showPvzSheet) {
        // Changing city asks the store to load that city's points, and isLoading reflects the
        // fetch. Picking a point is handed to the store as is.
        PvzPickerSheet(
            selectedCity = state.selectedCity,
            selectedPvzId = state.selectedPvzId,
            pvzList = state.pvzList,
            isLoading = state.pvzLoading,
            onCityChange = { store.loadPvzForCity(it) },
            onPick = { store.pickPvz(it) },
            onDismiss = { store.openPvzSheet(false) },
        )
    }

    if (state.showBarcodeSheet) {
        // Demo SKUs are the first four of the personal feed. When home or its feed is null the
        // list is empty rather than null.
        BarcodeLookupSheet(
            isLoading = state.barcodeLoading,
            result = state.barcodeResult,
            barcodeDemoSkus = state.home?.personalFeed?.take(4)?.map { it.sku }.orEmpty(),
            onScan = { store.lookupBarcode(it) },
            onOpenProduct = { slug -> store.navigate(AppRoute.ProductDetail(slug, "barcode_scan")) },
            onDismiss = { store.openBarcodeSheet(false) },
        )
    }

    // Copied to a local val so the null check below smart-casts it to a non-null index for
    // startIndex.
    val activeStory = state.activeStoryIndex
    // Requires both an index and a non-empty story list. An index set while stories are empty
    // shows nothing.
    if (activeStory != null && state.stories.isNotEmpty()) {
        // Viewed stories are reported one by one. Add-to-cart passes quantity 1 with the story's
        // source tag and then confirms with a snackbar.
        StoryViewerDialog(
            stories = state.stories,
            startIndex = activeStory,
            onStoryViewed = { store.onStoryViewed(it) },
            onProductOpen = { slug, src -> store.navigate(AppRoute.ProductDetail(slug, src)) },
            onAddToCart = { id, src ->
                store.setCartQty(id, 1, src)
                store.emitSnackbar("Добавлено в корзину")
            },
            onDismiss = { store.closeStory() },
        )
    }

    // Checked before the soft update, so a forced update hides the soft dialog. The empty
    // onDismissRequest and missing dismiss button mean back presses and outside taps leave it
    // open.
    if (state.forceUpdateRequired) {
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Требуется обновление") },
            text = {
                Text(
                    "Вышла важная версия ${state.appVersionPolicy.latestName}. " +
                        (if (state.appVersionPolicy.changelog.isNotBlank()) {
                            // A non-blank changelog replaces the default text and is appended
                            // after the version sentence.
                            state.appVersionPolicy.changelog
                        } else {
                            "Обновите приложение, чтобы продолжить покупки."
                        }),
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        runCatching {
                            // Wrapped in runCatching, so a failed launch, for example no app able
                            // to open the URL, is swallowed and the blocking dialog simply stays.
                            appContext.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(state.appVersionPolicy.updateUrl)),
                            )
                        }
                    },
                ) { Text("Обновить") }
            },
        )
    } else if (state.softUpdateAvailable) {
        // Dismissible three ways: outside tap or back, "Позже", or the update button. Each path
        // calls dismissSoftUpdate.
        AlertDialog(
            onDismissRequest = { store.dismissSoftUpdate() },
            title = { Text("Доступна версия ${state.appVersionPolicy.latestName}") },
            text = {
                Text(
                    if (state.appVersionPolicy.changelog.isNotBlank()) {
                        // The changelog is shown alone when non-blank. Otherwise a fixed generic
                        // text is shown.
                        state.appVersionPolicy.changelog
                    } else {
                        "Улучшили дизайн, скорость работы и подборки товаров."
                    },
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        store.dismissSoftUpdate()
                        runCatching {
                            // The dismissal above runs before the launch attempt, so the dialog
                            // closes even if opening the update URL fails.
                            appContext.startActivity(
                                Intent(Intent.ACTION_VIEW, Uri.parse(state.appVersionPolicy.updateUrl)),
                            )
                        }
                    },
                ) { Text("Обновить") }
            },
            dismissButton = {
                TextButton(onClick = { store.dismissSoftUpdate() }) { Text("Позже") }
            },
        )
    }
}

/**
 * Order here is the order of items in the bottom bar. Each tab should appear once, since selection
 * compares against item.tab.
 */
private val MAIN_TABS = listOf(
    TabItem(MainTab.HOME, "Главная", Icons.Outlined.Home, Icons.Rounded.Home),
    TabItem(MainTab.CATALOG, "Каталог", Icons.Outlined.GridView, Icons.Rounded.GridView),
    TabItem(MainTab.FAVORITES, "Избранное", Icons.Outlined.FavoriteBorder, Icons.Rounded.Favorite),
    TabItem(MainTab.CART, "Корзина", Icons.Outlined.ShoppingCart, Icons.Rounded.ShoppingCart),
    TabItem(MainTab.PROFILE, "Профиль", Icons.Outlined.Person, Icons.Rounded.Person),
)

/** Вкладка нижней панели: контурная иконка без выбора, заполненная — при выборе. */
private data class TabItem(
    val tab: MainTab,
    val label: String,
    val iconOutline: ImageVector,
    val iconFilled: ImageVector,
)
