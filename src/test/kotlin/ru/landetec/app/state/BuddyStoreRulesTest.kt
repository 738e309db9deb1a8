/*
 * Tests BuddyStore's rules on a real repository: cart quantity clamping and rollback, favourite
 * toggles, back navigation, endless-feed paging with ad slots, and checkout consent. The store
 * runs on Dispatchers.Main, which under Robolectric is the paused main looper. until therefore
 * idles the looper again and again while HTTP replies arrive on other threads, and fails with a
 * state dump if the condition never holds. The first test uses the Python stub server; the second
 * scripts each reply with FakeApi.
 */
package ru.landetec.app.state

import android.os.Looper.getMainLooper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.landetec.app.StubServer
import ru.landetec.app.data.BuddyRepository
import ru.landetec.app.data.FakeApi
import ru.landetec.app.data.OnDeviceEngagement

/** Jobs 2, 10–13, 19: the store's cart, favourite, back, endless-feed and consent rules. */
@RunWith(RobolectricTestRunner::class)
class BuddyStoreRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Work posted here runs only when the main looper is idled; the scope is cancelled after each
     * test.
     */
    private val scope = CoroutineScope(Dispatchers.Main)
    private lateinit var repo: BuddyRepository
    private lateinit var store: BuddyStore
    private val st get() = store.state.value

    /**
     * Called only after the test has set the base URL, through StubServer or FakeApi.
     */
    private fun build() {
        repo = BuddyRepository(ctx, OkHttpClient())
        store = BuddyStore(repo, OnDeviceEngagement(ctx), scope)
    }

    /**
     * Up to 2000 rounds of idling the looper and sleeping 5 ms, about 10 s of sleep in all.
     */
    private fun until(cond: () -> Boolean) {
        repeat(2000) {
            shadowOf(getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(5)
        }
        error("condition not met; state: $st")
    }

    @After fun stop() = scope.cancel()

    @Test
    fun cartClampsAndRollsBack_favouritesToggleAndRollBack_backPopsStackThenHome() {
        StubServer.baseUrl
        build()
        until { st.home != null && st.endlessPage == 1 } // home's counts must not land over ours
        // On the cart and favourites tabs a confirmed change reloads the list: that marks its end.
        store.selectTab(MainTab.CART)
        until { st.cart != null }
        // The value is clamped at once: 25 becomes 20 before the server answers.
        store.setCartQty(1, 25)
        assertEquals(mapOf(1 to 20) to 20, st.cartQtyMap to st.cartCount)
        until { st.cart?.totalItems == 20 }
        // A negative quantity clamps to 0, which removes the entry.
        store.setCartQty(1, -5)
        assertEquals(emptyMap<Int, Int>() to 0, st.cartQtyMap to st.cartCount)
        until { st.cart?.totalItems == 0 }
        store.setCartQty(2, 3)
        until { st.cart?.totalItems == 3 }
        // The count shows 3 + 4 = 7 straight away, then the failed call restores {2: 3} and 3.
        store.setCartQty(999_999, 4) // the stand-in answers 404: back to the state before the call
        assertEquals(7, st.cartCount)
        until { st.cartQtyMap == mapOf(2 to 3) && st.cartCount == 3 }

        store.selectTab(MainTab.FAVORITES)
        until { !st.favoritesLoading }
        store.toggleFavorite(5)
        assertEquals(setOf(5) to 1, st.favIds to st.favCount)
        until { st.favorites.map { it.id } == listOf(5) }
        // Unknown id: the count reads 2 for a moment, then rolls back to {5}.
        store.toggleFavorite(999_999)
        assertEquals(2, st.favCount)
        until { st.favIds == setOf(5) && st.favCount == 1 }
        store.toggleFavorite(5)
        assertEquals(emptySet<Int>() to 0, st.favIds to st.favCount)
        until { st.favorites.isEmpty() && !st.favoritesLoading }

        // popBack first unwinds routes (SwipeDiscovery → Search → Root), then returns from the
        // favourites tab to HOME, then reports false.
        store.navigate(AppRoute.Search)
        store.navigate(AppRoute.SwipeDiscovery)
        assertTrue(store.popBack())
        assertEquals(AppRoute.Search, st.currentRoute)
        assertTrue(store.popBack())
        assertEquals(AppRoute.Root, st.currentRoute)
        assertTrue(store.popBack())
        assertEquals(MainTab.HOME, st.activeTab)
        assertFalse(store.popBack())
    }

    /**
     * Builds one feed reply; slot is raw JSON text, "null" by default.
     */
    private fun page(ids: List<Int>, slot: String = "null", maxAds: Int = 6, more: Boolean = true) =
        """{"has_more":$more,"ad_config":{"max_ads_per_session":$maxAds},"native_slot":$slot,""" +
            """"items":[${ids.joinToString { """{"id":$it,"image_url":"u"}""" }}]}"""

    @Test
    fun endlessFeedDropsDuplicatesPlacesAndLimitsSlots_checkoutNeedsConsentAndFlushesAnalytics() {
        val internal = """{"insert_at":%d,"kind":"internal_promo"}"""
        // Slots are placed after de-duplication. Page 1 keeps 1..6 and puts its slot at 4; page 2
        // adds only 7 and 8, so its slot goes at 6 + min(99, 2) = 8.
        val pages = listOf(
            page(listOf(1, 2, 3, 3, 4, 5, 6), internal.format(2)), // 6 new: slot at 0 + max(2, 4)
            page(listOf(5, 6, 7, 8), internal.format(99)), // 2 new: slot at 6 + min(99, 2)
            page(listOf(9, 10), """{"insert_at":0,"kind":"rsya_native"}"""), // cart not empty: none
            page(listOf(11, 12), internal.format(0), maxAds = 2), // two slots already: none
            page(listOf(1, 12)), // nothing new: the feed ends though the server says more
        )
        FakeApi(
            mapOf(
                "/api/v1/mobile/feed" to { q -> 200 to pages[q.split('&').first { it.startsWith("page=") }.drop(5).toInt() - 1] },
                "/api/v1/mobile/cart/set" to { _ -> 200 to """{"item_qty":1,"cart_count":1}""" },
                "/api/v1/mobile/checkout" to { _ -> 200 to """{"order_number":"LT-7","total_rub":900}""" },
                "/api/v1/mobile/events/batch" to { _ -> 200 to "{}" },
            ),
        ).use { api ->
            build()
            // home has no route and returns 404, so homeError is set and the feed waits to be
            // asked.
            until { st.homeError != null } // no home here: the feed moves only when asked
            for (n in 1..5) {
                // An item goes in the cart before page 3, so that page's rsya_native slot is
                // dropped.
                if (n == 3) store.setCartQty(7, 1)
                store.loadNextEndlessPage()
                until { st.endlessPage == n && !st.endlessLoading }
            }
            assertEquals((1..12).toList(), st.endlessItems.map { it.id })
            assertEquals(setOf(4, 8), st.endlessNativeSlots.keys)
            // Page 5 brought no new ids, so hasMore is false although the reply said true.
            assertFalse(st.endlessHasMore)
            store.loadNextEndlessPage()
            shadowOf(getMainLooper()).idle()
            // The extra load after the end sends no request, so the count stays at 5.
            assertEquals(5, api.count("/api/v1/mobile/feed"))

            // Without PDn consent no checkout request is sent; only the second call reaches the
            // server.
            store.submitOrder("Анна", "+79990001122", "a@b.ru", "card", consentPdn = false, consentMarketing = false)
            store.submitOrder("Анна", "+79990001122", "a@b.ru", "card", consentPdn = true, consentMarketing = false)
            until { st.currentRoute is AppRoute.OrderSuccess }
            assertEquals(1, api.count("/api/v1/mobile/checkout"))
            assertEquals(0, st.cartCount)
            // The purchase goes out at once, not after the 25 s delay (the looper's clock stands still).
            until { api.requests.any { it.first.endsWith("events/batch") && "\"purchase\"" in it.second } }
        }
    }
}
