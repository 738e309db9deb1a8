/*
 * Tests BuddyRepository against FakeApi replies. They cover how a failed reply becomes an
 * exception message, how product details are cached as files with an age limit and a file cap,
 * which defaults parsing fills in for missing keys, and formatRub's grouping. Each test builds its
 * repository inside FakeApi's use block, while landetec.baseUrl points at the fake server.
 */
package ru.landetec.app.data

import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 2, 9, 12: the API's error messages, the product cache, parse defaults; prices in roubles. */
@RunWith(RobolectricTestRunner::class)
class BuddyRepositoryTest {
    /**
     * Robolectric's application gives the repository a real Context for its files and prefs.
     */
    private val ctx = RuntimeEnvironment.getApplication()
    private val api = "/api/v1/mobile"

    @Test
    fun errorDetailBecomesTheMessageElseTheStatusCode() {
        FakeApi(
            mapOf(
                "$api/home" to { _ -> 422 to """{"detail":"Сессия устарела"}""" },
                "$api/cart" to { _ -> 502 to "<html>Bad gateway</html>" },
                "$api/favorites/toggle" to { _ -> 400 to """{"detail":""}""" },
            ),
        ).use {
            val repo = BuddyRepository(ctx, OkHttpClient())
            // Runs the suspend call blocking and returns the message of whatever it throws, or
            // null if nothing is thrown.
            fun message(call: suspend () -> Any) = runCatching { runBlocking { call() } }.exceptionOrNull()?.message
            assertEquals("Сессия устарела", message { repo.fetchHome() })
            // A body that is not JSON gives the fallback text with the HTTP status.
            assertEquals("Ошибка запроса (502)", message { repo.fetchCart() })
            // An empty detail also falls back to the status code.
            assertEquals("Ошибка запроса (400)", message { repo.toggleFavorite(1) })
        }
    }

    @Test
    fun productCacheServes15MinutesAndKeepsTheNewest40Files() {
        // Each route answers id 7 with the slug as its title, so a title shows which slug was
        // served.
        FakeApi(listOf("vaza", "lampa", "ваза-2", "игла-2").associate { "$api/products/$it" to { _: String -> 200 to """{"id":7,"title":"$it"}""" } })
            .use { fake ->
                val repo = BuddyRepository(ctx, OkHttpClient())
                fun fetch(slug: String) = runBlocking { repo.fetchProductDetail(slug) }.title
                fun requests() = fake.requests.size
                // Cache age is judged by file modification time, which the test moves back by
                // hand.
                val now = System.currentTimeMillis()
                val vaza = File(repo.pdpCacheDir, "vaza.json")
                fetch("vaza")
                // At 14 minutes old the file is still served, and the request count stays at 1.
                vaza.setLastModified(now - 14 * 60_000)
                assertEquals("vaza" to 1, fetch("vaza") to requests())
                vaza.setLastModified(now - 15 * 60_000 - 1000)
                // At 15 minutes and 1 s old the file is stale, so the repository fetches again and
                // the count becomes 2.
                assertEquals("vaza" to 2, fetch("vaza") to requests())

                // old0 is the oldest and old44 the newest, each one second apart, all about an
                // hour old.
                val old = List(45) { File(repo.pdpCacheDir, "old$it.json").apply { writeText("{}"); setLastModified(now - 3_600_000 + it * 1000L) } }
                // vaza, 45 old files and lampa make 47; keeping 40 means lampa, vaza and
                // old7..old44, so old0..old6 are deleted.
                fetch("lampa") // 47 files: the newest 40 stay
                assertEquals(40, repo.pdpCacheDir.listFiles()!!.size)
                assertTrue(File(repo.pdpCacheDir, "lampa.json").exists() && vaza.exists() && old[7].exists())
                assertFalse(old[6].exists())
                // Both slugs are four Cyrillic letters then "-2". Swapping letters for "_" alone
                // would give them one file name, yet each fetch must return its own title.
                assertEquals(listOf("ваза-2", "игла-2"), listOf(fetch("ваза-2"), fetch("игла-2"))) // one key once letters became "_"
            }
    }

    @Test
    fun missingKeysTakeTheDocumentedDefaults() {
        val cards = """[{"id":1,"image_url":"u1"},{"id":2,"image_url":"u2","gallery_thumbs":["t1","t2"]}]"""
        FakeApi(
            mapOf(
                "$api/home" to { _ -> 200 to """{"personal_feed":$cards}""" },
                "$api/feed" to { _ -> 200 to """{"ad_config":{"max_ads_per_session":2},"items":[]}""" },
            ),
        ).use {
            val repo = BuddyRepository(ctx, OkHttpClient())
            val home = runBlocking { repo.fetchHome() }
            assertEquals(AdConfigDto(), home.adConfig)
            // A card without gallery_thumbs gets a one-item list holding its image_url.
            assertEquals(listOf(listOf("u1"), listOf("t1", "t2")), home.personalFeed.map { it.galleryThumbs })
            // A missing kit quantity defaults to 1, and a missing old price to null.
            assertEquals(1 to null, home.personalFeed[0].kitQty to home.personalFeed[0].oldPriceRub)
            // The reply has no page or has_more, so the page comes from the request (3) and
            // hasMore defaults to true.
            val page = runBlocking { repo.fetchInfiniteFeed(3, 1, emptyList(), emptyList()) }
            assertEquals(AdConfigDto(maxAdsPerSession = 2), page.adConfig)
            assertEquals(3 to true, page.page to page.hasMore)
            assertNull(page.nativeSlot)
        }
    }

    @Test
    fun formatRubGroupsThousandsWithNoBreakSpaces() {
        // No-break spaces group the thousands and also come before the ₽ sign.
        assertEquals("1\u00A0234\u00A0567\u00A0₽", formatRub(1_234_567))
        assertEquals("990\u00A0₽", formatRub(990))
    }
}
