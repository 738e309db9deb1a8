/*
 * Checks the product page, its cache on disk, favourites and cart through MainActivity, comparing
 * what the screen shows with what the server reports for the app's session. The top-level helpers
 * at the end are shared with the other test classes. tap, onCard, waitGone and scrollTo act on the
 * screen, while stub, stubEvents, post, cartQty and favIds read or change server state over HTTP.
 * Each test waits for server-side effects with waitUntil, since the app's requests finish after
 * the click that sends them.
 */
package ru.landetec.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.landetec.app.data.formatRub

/** Jobs 9 (product page, its 15-minute cache and error), 11 (favourites), 12 (cart). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ShopJobsTest {
    /**
     * Reads StubServer.baseUrl before the rule launches the activity; the value itself is
     * discarded.
     */
    init {
        StubServer.baseUrl
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun productPage() {
        val kit = "Набор браслетов из дерева, 3 шт"
        compose.waitForText(kit)
        compose.onAllNodesWithText(kit).onFirst().performClick()
        compose.waitForText("Артикул: LT-10009")
        // Gallery position, price, discount, per-piece price and attributes. Substring matching
        // and onFirst allow for texts that sit inside longer lines or show more than once.
        listOf(
            "1 / 3", formatRub(990), "−20%", "(~${formatRub(263)} / шт.) + скидка 3% в корзине",
            "Бесплатная доставка в ПВЗ", "Продавец: LandeTec", "Бусины из окрашенного дерева",
            "Штук в комплекте", "17 см",
        ).forEach { compose.onAllNodesWithText(it, substring = true).onFirst().assertExists() }
        // Swiping the main image, found by the title as its content description, moves the gallery
        // on by one.
        compose.onAllNodesWithContentDescription(kit).onFirst().performTouchInput { swipeLeft() }
        compose.waitForText("2 / 3")
        // The thumbs: the only clickable list items without text.
        compose.onAllNodes(hasClickAction() and hasParent(hasScrollAction()) and noText)[2].performClick()
        compose.waitForText("3 / 3")
        compose.tap("Избранное")
        compose.waitUntil(10_000) { favIds() == listOf(9) }
        // Nodes outside any scrollable belong to the page's fixed bottom bar, so its add button is
        // not confused with one in a list.
        val bar = !hasAnyAncestor(hasScrollAction())
        compose.onNode(hasText("В корзину") and bar).performClick()
        compose.waitUntil(10_000) { cartQty() == mapOf(9 to 1) }
        compose.onNode(hasContentDescription("Увеличить количество") and bar).performClick()
        compose.waitUntil(10_000) { cartQty() == mapOf(9 to 2) }
        compose.waitForText("2\u00A0шт.")
        // Reopened within 15 minutes, the page keeps the quantity set on it.
        compose.tap("Назад")
        compose.onAllNodesWithText(kit).onFirst().performClick()
        compose.waitForText("Артикул: LT-10009")
        val backToAdd = { compose.onAllNodes(hasText("В корзину") and bar).fetchSemanticsNodes().isNotEmpty() }
        // The add button must not come back within 2 s; waitUntil throwing is the expected
        // outcome.
        assertFalse(runCatching { compose.waitUntil(2_000, backToAdd) }.isSuccess)
        // The bar still shows the quantity 2 from before.
        compose.onNode(hasText("2\u00A0шт.") and bar).assertExists()
        compose.scrollTo("Похожие товары")
        compose.scrollTo("С этим товаром смотрят")
        // «К оплате» goes to checkout, which lists the kit.
        compose.tap("К оплате")
        compose.waitForText("Оформить заказ")
        compose.onNodeWithText(kit).assertExists()
    }

    /** A product younger than 15 minutes comes from pdp_ttl_cache without a request; an unknown one shows an error. */
    @Test
    fun productCacheAndError() {
        val title = "Сумка-шопер из хлопка"
        compose.waitForText(title)
        compose.onAllNodesWithText(title).onFirst().performClick()
        compose.waitForText("Артикул: LT-10006")
        // The cache file is named after the product's slug, inside the app's cacheDir.
        val file = File(compose.activity.cacheDir, "pdp_ttl_cache/shoper-hlopkovyy.json")
        val json = JSONObject(file.readText()).put("title", "Шопер из кеша")
        // The first similar product now points at a slug that the server answers as not found.
        json.getJSONArray("similar").getJSONObject(0).put("slug", "no-such-slug").put("title", "Пропавший товар")
        file.writeText(json.toString())
        compose.tap("Назад")
        compose.onAllNodesWithText(title).onFirst().performClick()
        // The edited title shows, so the page came from the file rather than from the server.
        compose.waitForText("Шопер из кеша")

        compose.scrollTo("Пропавший товар")
        compose.onAllNodesWithText("Пропавший товар").onFirst().performClick()
        compose.waitForText("Товар не найден")
        compose.onNodeWithText("Повторить").assertExists()
        // A failed load leaves no cache file for that slug.
        assertFalse(File(file.parentFile, "no-such-slug.json").exists())

        // Back on the cached product, now older than 15 minutes: fetched and stored again.
        file.setLastModified(System.currentTimeMillis() - 16 * 60_000)
        // Back through the dispatcher, on the UI thread, returns to the cached product's page.
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText(title)
        // The server's title replaces the edited one, so the stale file was not used.
        compose.waitGone("Шопер из кеша")
        // The file was rewritten within the last minute.
        assertTrue(System.currentTimeMillis() - file.lastModified() < 60_000)
    }

    @Test
    fun favourites() {
        val title = "Сумка-шопер из хлопка"
        compose.waitForText(title)
        // The heart on the home card with this title.
        compose.onCard(title, hasContentDescription("В избранное")).performClick()
        compose.waitUntil(10_000) { favIds() == listOf(6) }
        compose.tap("Избранное")
        compose.waitForText(title)
        compose.tap("В корзину")
        compose.waitUntil(10_000) { cartQty() == mapOf(6 to 1) }
        compose.waitForText("1\u00A0шт.")
        // The list reloads with the server's quantity; «−» to 0 shows «В корзину» again.
        compose.tap("Главная")
        compose.tap("Избранное")
        // A fixed pause, so the tap below acts on the reloaded list and not the old one.
        Thread.sleep(1_000) // the reload's answer
        compose.tap("Уменьшить количество")
        compose.waitUntil(10_000) { cartQty().isEmpty() }
        compose.waitGone("1\u00A0шт.")
        compose.tap("Убрать из избранного")
        compose.waitForText("Избранное пока пусто")
        assertTrue(favIds().isEmpty())
        // The empty state's button goes to the catalog.
        compose.tap("Вдохновиться")
        compose.waitForText("Каталог LandeTec")
    }

    /** A favourite already in the server cart shows its quantity; quick add goes on from it. */
    @Test
    fun favouriteAlreadyInCart() {
        compose.waitForText("Для вас")
        // Product 3 is set to quantity 2 and favourited on the server before the tab opens.
        post("cart/set", """{"product_id": 3, "qty": 2}""")
        post("favorites/toggle", """{"product_id": 3}""")
        compose.tap("Избранное")
        compose.waitForText("Набор кружек «Сканди», 4 шт")
        compose.tap("Увеличить количество")
        // 2 plus one is 3, so the list started from the server quantity.
        compose.waitUntil(10_000) { cartQty() == mapOf(3 to 3) }
    }

    @Test
    fun cart() {
        val title = "Сумка-шопер из хлопка"
        compose.waitForText(title)
        // The add button on the home card, not its favourite heart.
        compose.onCard(title, hasText("В корзину")).performClick()
        compose.waitUntil(10_000) { cartQty() == mapOf(6 to 1) }
        compose.tap("Корзина")
        compose.waitForText("1\u00A0шт.")
        compose.tap("Увеличить количество")
        compose.waitUntil(10_000) { cartQty() == mapOf(6 to 2) }
        compose.waitForText("2\u00A0шт.")
        // «2 шт.» shows in two places on the cart screen.
        compose.onAllNodesWithText("2\u00A0шт.").assertCountEquals(2)
        // 1780 = 2 × 890, the total for two bags.
        compose.onAllNodesWithText(formatRub(1780)).onFirst().assertExists()

        // onNode demands a single editable field on the cart screen: the promo code.
        val promo = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.EditableText))
        promo.performTextReplacement("NOPE")
        compose.tap("Применить")
        compose.waitForText("Промокод не найден")
        promo.performTextReplacement("WELCOME10")
        compose.tap("Применить")
        compose.waitForText("Промокод WELCOME10 применён: −10% на первый заказ")
        // Worked case: 10% of 1780 is 178, and 1780 − 178 = 1602.
        compose.onNodeWithText("−${formatRub(178)}").assertExists()
        compose.onNodeWithText(formatRub(1602)).assertExists()

        compose.tap("Оформить заказ")
        compose.waitForText("Подтвердить заказ")
        compose.tap("Назад")
        compose.tap("Уменьшить количество")
        compose.waitForText("1\u00A0шт.")
        // Going from 1 to 0 removes the line and empties the cart.
        compose.tap("Уменьшить количество")
        compose.waitForText("Корзина пуста")
        assertTrue(cartQty().isEmpty())
        compose.tap("Перейти в каталог")
        compose.waitForText("Каталог LandeTec")
    }
}

/**
 * Matches nodes with no Text property, such as the gallery thumbs.
 */
private val noText = SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)

/** Taps the first node showing this text or content description. */
internal fun ComposeTestRule.tap(text: String) {
    // Waits first so the tap works on content still loading. Either text or content description
    // counts, and the first match in tree order wins.
    waitForText(text)
    onAllNodes(hasText(text) or hasContentDescription(text)).onFirst().performClick()
}

/** A control inside the first product card with this title. */
internal fun ComposeTestRule.onCard(title: String, control: SemanticsMatcher) =
    onAllNodes(control and hasAnyAncestor(hasText(title))).onFirst()

/**
 * Waits up to 10 s until nothing with this text is composed.
 */
internal fun ComposeTestRule.waitGone(text: String) =
    waitUntil(10_000) { onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

/** Scrolls the screen's vertical list until a node with this text is composed. */
internal fun ComposeTestRule.scrollTo(text: String) {
    // Only a scrollable node with a vertical range qualifies, so horizontal rows are skipped;
    // substring matching lets part of a longer line match.
    onNode(hasScrollAction() and SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
        .performScrollToNode(hasText(text, substring = true))
}

/**
 * GETs a mobile API path with the X-BM-Session header from appSession() and parses the body as a
 * JSON object.
 */
internal fun stub(path: String) = JSONObject(StubServer.get("/api/v1/mobile/$path", appSession()))

/** The analytics events the stand-in has received from the app's session. */
internal fun stubEvents(): List<JSONObject> =
    JSONObject(StubServer.get("/__stub/events", appSession())).getJSONArray("events").let { a -> List(a.length()) { a.getJSONObject(it) } }

/**
 * Changes server state under the app's session from outside the app; check throws
 * IllegalStateException unless the answer is 200.
 */
internal fun post(path: String, body: String) {
    val conn = URL("${StubServer.baseUrl}/api/v1/mobile/$path").openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.doOutput = true
    conn.setRequestProperty("X-BM-Session", appSession())
    conn.outputStream.use { it.write(body.toByteArray()) }
    check(conn.responseCode == 200)
}

/**
 * Maps product_id to qty; the map is empty when the cart is.
 */
internal fun cartQty(): Map<Int, Int> = stub("cart").getJSONArray("items").let { a ->
    (0 until a.length()).associate { a.getJSONObject(it).getInt("product_id") to a.getJSONObject(it).getInt("qty") }
}

/**
 * Favourite product ids, in server order.
 */
internal fun favIds(): List<Int> = stub("favorites").getJSONArray("items").let { a ->
    (0 until a.length()).map { a.getJSONObject(it).getInt("id") }
}
