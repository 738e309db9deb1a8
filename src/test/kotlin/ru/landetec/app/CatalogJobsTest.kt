/*
 * Drives MainActivity under Robolectric on a tall 400×1400 dp screen through the catalog jobs,
 * checking what the screen shows against the server's state. The constructor copies System.out
 * into a buffer, so requests() can read back which paths the server logged, and restoreStdout
 * undoes this after each test. Small helpers wait for and tap nodes by text and find icons inside
 * a titled card. Other helpers read the cart and favourites straight from the server with the
 * app's session, and post changes that state behind the app's back. Screen checks sit in waitUntil
 * because network answers land after the click that asks for them.
 */
package ru.landetec.app

import androidx.compose.ui.semantics.SemanticsProperties.ContentDescription
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 5–8 and 10: catalog departments, catalog feed, search, barcode lookup, swipe discovery. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class CatalogJobsTest {
    /**
     * The real stdout, kept so the copy can still print to it and restoreStdout can put it back.
     */
    private val stdout = System.out
    /**
     * Every byte printed while the test runs. The lock on this buffer keeps writes from whichever
     * thread prints apart from reads in requests().
     */
    private val served = ByteArrayOutputStream()

    init {
        StubServer.baseUrl
        // The stand-in logs each request it serves to this JVM's stdout: keep a copy.
        System.setOut(PrintStream(object : OutputStream() {
            // Each byte goes first to the real stream, then into the buffer; the PrintStream's
            // autoflush pushes each println through at once.
            override fun write(b: Int) { stdout.write(b); synchronized(served) { served.write(b) } }
        }, true))
    }

    /**
     * Runs after each test so the copying stream never outlives it; otherwise the next test would
     * wrap this wrapper again.
     */
    @After fun restoreStdout() = System.setOut(stdout)

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The five products of «Кухня и посуда», referred to by index; kitchen[3] is the product whose
     * slug is skovoroda-chugunnaya-24.
     */
    private val kitchen = listOf("Кружка керамическая «Утро», 350 мл", "Чайник заварочный стеклянный, 800 мл",
        "Набор кружек «Сканди», 4 шт", "Сковорода чугунная, 24 см", "Набор деревянных лопаток, 3 шт")

    private fun wait(text: String) = compose.waitForText(text)
    /**
     * Several nodes can carry the same text, and the first in tree order gets the click, so the
     * layout of the screen decides which one.
     */
    private fun tap(text: String) = compose.onAllNodesWithText(text).onFirst().performClick()
    /**
     * Finds the icon by its content description among the descendants of a node showing the title,
     * that is, inside that product's card.
     */
    private fun icon(title: String, desc: String) =
        compose.onNode(hasContentDescription(desc) and hasAnyAncestor(hasText(title)))
    /**
     * The feed header; count(5) waits for «5 товаров · ПВЗ 0 ₽».
     */
    private fun count(n: Int) = wait("$n товаров · ПВЗ 0 ₽")

    /** The titles on screen in reading order (rows, then columns). */
    private fun shown(titles: List<String>) = titles.filter {
        // Uses fetchSemanticsNodes rather than an assertion, so a title that is absent is left out
        // instead of failing the check.
        compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()
    }.sortedWith(compareBy({ pos(it).top }, { pos(it).left }))
    /**
     * Root-relative bounds of the one node with this title; this throws if the title shows twice,
     * so shown() expects each title once on screen.
     */
    private fun pos(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot

    /** Decoded paths of the stand-in's requests starting with [prefix]. */
    private fun requests(prefix: String) = synchronized(served) { served.toString("UTF-8") }.lines()
        .mapNotNull { Regex("\"GET (\\S+) HTTP").find(it)?.groupValues?.get(1) }
        .map { URLDecoder.decode(it, "UTF-8") }.filter { it.startsWith(prefix) }

    /**
     * GETs a mobile API path with the app's session header and returns its «items» array as
     * objects, so checks see the server's state, not the screen's.
     */
    private fun items(path: String) = JSONObject(StubServer.get("/api/v1/mobile/$path", appSession()))
        .getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    /**
     * The cart quantity of the product with this slug, or 0 when it is not in the cart.
     */
    private fun qty(slug: String) = items("cart").firstOrNull { it.getString("slug") == slug }?.getInt("qty") ?: 0
    /**
     * Favourites in server order, as slugs by default or as titles with key = "title".
     */
    private fun favs(key: String = "slug") = items("favorites").map { it.getString(key) }

    /**
     * Sends a JSON body under the app's session from outside the app. Reading inputStream waits
     * for the answer, and HttpURLConnection throws there on an error status. Inside this class,
     * this member hides the top-level post.
     */
    private fun post(path: String, body: String) =
        (URL("${StubServer.baseUrl}/api/v1/mobile/$path").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("X-BM-Session", appSession())
            outputStream.use { it.write(body.toByteArray()) }
            inputStream.close()
        }

    @Test
    fun catalogTabListsDepartmentsAndOpensOne() {
        wait("Для вас")
        tap("Каталог")
        wait("Каталог LandeTec")
        listOf("Кухня и посуда", "Аксессуары и стиль", "Канцелярия и офис", "Праздники и подарки",
            "Творчество и хобби", "Товары для животных", "Дом и интерьер", "Сад и растения",
        ).forEach { compose.onNodeWithText(it).assertExists() }
        // There are eight departments, each labelled «5 товаров», so exactly eight nodes carry
        // that text.
        assertEquals(8, compose.onAllNodesWithText("5 товаров").fetchSemanticsNodes().size)
        tap("Сад и растения")
        count(5)
        compose.onNodeWithText("Сад и растения").assertExists()
        listOf("Кашпо керамическое, 2 л", "Горшки с поддоном, 3 шт", "Кашпо подвесное плетёное",
            "Секатор садовый", "Перчатки садовые, 2 пары").forEach { compose.onNodeWithText(it).assertExists() }
    }

    @Test
    fun catalogFeedSortsFiltersNarrowsAndAdds() {
        wait("Для вас")
        tap("Кухня и посуда") // the home screen's department tile
        count(5)
        tap("Дороже")
        // Expected reading order after «Дороже»: kitchen 3, 2, 1, 4, 0. waitUntil allows time for
        // the reordered feed to arrive.
        compose.waitUntil(15_000) { shown(kitchen) == listOf(kitchen[3], kitchen[2], kitchen[1], kitchen[4], kitchen[0]) }

        tap("Фильтры")
        compose.onNodeWithText("Цена от").performTextInput("500")
        compose.onNodeWithText("до").performTextInput("2000")
        // Each tap toggles one filter. Together with the two price bounds this makes five active
        // filters, which is why the button then reads «Фильтры (5)».
        listOf("Только комплекты (от 2 шт.)", "Бежевый (2)", "Керамика (2)", "Показать результаты").forEach(::tap)
        // Price 500–2000, kits only, beige and ceramic leave one product, kitchen[2].
        count(1)
        compose.onNodeWithText(kitchen[2]).assertExists()
        tap("Фильтры (5)")
        // With the other filters kept, swapping «Только комплекты» for «Только поштучно» leaves no
        // products.
        listOf("Только комплекты (от 2 шт.)", "Только поштучно", "Показать результаты").forEach(::tap)
        wait("Ничего не нашлось")
        tap("Сбросить фильтры")
        count(5)

        // The subcategory chip narrows the feed to two products, shown as kitchen[4] and then
        // kitchen[3].
        tap("Посуда для готовки (2)")
        count(2)
        assertEquals(listOf(kitchen[4], kitchen[3]), shown(kitchen))
        icon(kitchen[3], "В корзину").performClick()
        icon(kitchen[3], "В избранное").performClick()
        // Both taps reach the server; the cart is checked by slug with quantity 1.
        compose.waitUntil(15_000) { qty("skovoroda-chugunnaya-24") == 1 }
        // The favourite goes in its own request, which may land after the cart's.
        compose.waitUntil(15_000) { favs() == listOf("skovoroda-chugunnaya-24") }
        // The card's heart has flipped to its filled state, whose description is «Убрать из
        // избранного».
        icon(kitchen[3], "Убрать из избранного").assertExists()
    }

    @Test
    fun catalogPageMergesServerCartAndFavouriteFlags() {
        wait("Для вас")
        // Set on the server behind the app's back; no home list holds this product.
        post("cart/set", """{"product_id": 4, "qty": 1}""")
        post("favorites/toggle", """{"product_id": 4}""")
        // Product 4 is kitchen[3]. No home list holds it, so only the catalog page can bring its
        // cart and favourite flags.
        tap("Кухня и посуда")
        count(5)
        // The favourite set on the server already shows on the card.
        icon(kitchen[3], "Убрать из избранного").assertExists()
        icon(kitchen[3], "В корзину").performClick()
        // The add counts on from the server's 1 to reach 2, which shows that the card started from
        // the server quantity.
        compose.waitUntil(15_000) { qty("skovoroda-chugunnaya-24") == 2 }
    }

    @Test
    fun searchSuggestsThenOpensFeedCategoryAndProduct() {
        wait("Для вас")
        val field = compose.onNode(hasSetTextAction())
        // Opens search, types «кружк» and waits for the category suggestion. It runs before each
        // of the three ways out of the suggestions: the IME action, the category row and a product
        // row.
        fun search() {
            tap("Поиск товаров")
            field.performTextInput("кружк")
            wait("Чайники и кружки")
        }
        search()
        // The category suggestion shows its count, 3, above the products kitchen[0..2].
        compose.onNodeWithText("3").assertExists()
        kitchen.take(3).forEach { compose.onNodeWithText(it).assertExists() }
        // The keyboard's search action opens a feed for the typed text with the same three
        // products.
        field.performImeAction()
        wait("Поиск: кружк")
        count(3)
        compose.onNodeWithContentDescription("Назад").performClick()
        search()
        tap("Чайники и кружки") // the category row comes before the products' category lines
        count(3)
        // A category opened from a suggestion comes with its chip preselected in the feed.
        compose.onNodeWithText("Чайники и кружки (3)").assertIsSelected()
        compose.onNodeWithContentDescription("Назад").performClick()
        search()
        tap(kitchen[0])
        // A product row opens that product's page, recognised by its article line.
        wait("Артикул: LT-10001")
    }

    @Test
    fun searchDebouncesAndAsksNothingUnderTwoChars() {
        wait("Для вас")
        tap("Поиск товаров")
        val field = compose.onNode(hasSetTextAction())
        "кружк".forEach { field.performTextInput("$it") }
        wait("Чайники и кружки")
        // Trimmed, this is one letter, so the suggestions clear and no request goes out.
        field.performTextReplacement(" к ")
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Чайники и кружки").fetchSemanticsNodes().isEmpty() }
        field.performTextReplacement("кружка")
        // Waits for the second request, then demands exactly two: one for each settled text of two
        // or more characters.
        compose.waitUntil(15_000) { requests("/api/v1/mobile/search/suggest").size >= 2 }
        assertEquals(listOf("кружк", "кружка").map { "/api/v1/mobile/search/suggest?q=$it" },
            requests("/api/v1/mobile/search/suggest"))
    }

    @Test
    fun barcodeLookupFindsOpensAndSkipsBlank() {
        wait("Для вас")
        compose.onNodeWithContentDescription("Сканировать штрихкод").performClick()
        wait("Поиск по штрихкоду")
        val field = compose.onNode(hasSetTextAction())
        // Blank input: «Найти» must send nothing, as the request list checked below shows.
        field.performTextInput("   ")
        tap("Найти")
        field.performTextReplacement("0000")
        tap("Найти")
        wait("По коду «0000» ничего не найдено")
        field.performTextReplacement("2001000000029")
        tap("Найти")
        wait(kitchen[1])
        // The blank code reached nobody: only the two real codes were asked for.
        assertEquals(listOf("0000", "2001000000029").map { "/api/v1/mobile/barcode/$it" },
            requests("/api/v1/mobile/barcode"))
        tap(kitchen[1])
        wait("Артикул: LT-10002")
        // Once the product opens, the barcode screen is no longer composed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Поиск по штрихкоду").fetchSemanticsNodes().isEmpty() }
    }

    /**
     * The front swipe card: onNode demands that exactly one clickable node has text containing
     * «Нажмите на карточку».
     */
    private val card = hasClickAction() and hasText("Нажмите на карточку", substring = true)
    /**
     * The card's first content description, which the asserts compare with product titles.
     */
    private fun front() = compose.onNode(card).fetchSemanticsNode().config[ContentDescription].first()
    /**
     * True once the end-of-deck text is composed.
     */
    private fun over() = compose.onAllNodesWithText("Подборка просмотрена!").fetchSemanticsNodes().isNotEmpty()

    @Test
    fun swipeDeckLikesSkipsAddsOpensAndEnds() {
        wait("Для вас")
        tap("Свайп-подборка")
        // «♥ 0» is the counter that the right swipe and the cart button raise; it is waited on as
        // the sign that the deck has loaded.
        wait("♥ 0")
        assertEquals("Сумка-шопер из хлопка", front()) // the personal feed's first card
        compose.onNode(card).performClick()
        wait("Артикул: LT-10006")
        compose.onNodeWithContentDescription("Назад").performClick()
        // Back from the product page returns to the deck with the counter still at 0.
        wait("♥ 0")
        // seen records each front title once, just before the action that moves past it.
        val seen = mutableListOf(front())
        compose.onNode(card).performTouchInput { swipeRight() }
        wait("♥ 1")
        // A right swipe favourites that card on the server.
        compose.waitUntil(15_000) { favs("title") == seen }
        seen += front()
        compose.onNodeWithContentDescription("Дальше").performClick()
        // The skip raises no counter, so the wait is for a different front title.
        compose.waitUntil(15_000) { front() != seen.last() }
        seen += front()
        compose.onNodeWithContentDescription("В корзину").performClick()
        // Adding to the cart also raises the counter, to 2.
        wait("♥ 2")
        compose.waitUntil(15_000) { items("cart").map { it.getString("title") } == listOf(seen.last()) }
        // Skips to the end of the deck; 40 bounds the loop if the end text never shows.
        while (!over() && seen.size < 40) {
            seen += front()
            compose.onNodeWithContentDescription("Дальше").performClick()
            // over() is checked first, so front() is not called once the card has gone, where
            // onNode would throw.
            compose.waitUntil(15_000) { over() || front() != seen.last() }
        }
        // Every card of the deck (personal feed, hits, kits without repeats) came once.
        assertEquals(19, seen.distinct().size)
        // Nineteen entries, all distinct: no card repeats, and each action moved the deck on by
        // exactly one card.
        assertEquals(19, seen.size)
    }
}
