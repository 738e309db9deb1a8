/*
 * Runs the home, stories, streak, update-prompt and back-navigation jobs against MainActivity,
 * launched by hand through ActivityScenario so each test can choose the server before onCreate.
 * launch sets the landetec.baseUrl system property only for the length of the launch. standIn
 * starts extra python3 server processes whose URLs go to launch, and tearDown closes the activity
 * and ends those processes. Checks read the screen through the compose rule and the server through
 * stub, stubEvents and post from ShopJobsTest.kt.
 */
package ru.landetec.app

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.assertLeftPositionInRootIsEqualTo
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 2 home feed, 3 stories, 4 daily streak, 17 update prompts, 19 back navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeJobsTest {
    /**
     * An empty rule: it attaches to whatever ActivityScenario launches, so no activity starts
     * before launch() has set the URL.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until launch() runs; tearDown closes whatever the last launch opened.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The running activity, captured in onActivity and used for the clipboard and isFinishing.
     */
    private lateinit var act: MainActivity
    /**
     * Server processes started by standIn, ended in tearDown unless a test has already ended one.
     */
    private val procs = mutableListOf<Process>()
    /**
     * The screen's vertical scroller. It is a getter, so it is looked up afresh on each use and
     * follows relaunches.
     */
    private val list get() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange))
    /**
     * Matches nodes inside a horizontal scroller, that is, within a carousel row; negated, it
     * picks items of the vertical feed itself.
     */
    private val inRow = hasAnyAncestor(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange))

    /** Starts MainActivity against [url]; the app reads the base URL once, in onCreate. */
    private fun launch(url: String = StubServer.baseUrl) {
        // The default URL, restored in finally so that later argument-free launches, and a failed
        // launch, leave the property as it was.
        val real = StubServer.baseUrl
        System.setProperty("landetec.baseUrl", url)
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java).apply { onActivity { act = it } }
        } finally {
            System.setProperty("landetec.baseUrl", real)
        }
    }

    /** A second stand-in with its own options; returns its base URL. */
    private fun standIn(port: Int, vararg opts: String): String {
        // The process's stderr goes to the test's own stderr; its stdout is read for the port.
        val p = ProcessBuilder("python3", "stubs/mobile_api.py", "--port", "$port", *opts)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { procs += it }
        val out = p.inputStream.bufferedReader()
        // The first stdout line reads «LISTENING <port>», and readLine blocks until it arrives.
        // With port 0, the printed port is the one that goes into the URL.
        val url = "http://127.0.0.1:" + out.readLine()!!.removePrefix("LISTENING ").trim()
        // Drains the rest of stdout on a daemon thread so the process never blocks on a full pipe;
        // runCatching absorbs the error when the stream closes.
        thread(isDaemon = true) { runCatching { out.forEachLine {} } }
        return url
    }

    @After
    fun tearDown() {
        scenario?.close()
        // destroy and then waitFor, so no server process outlives the test.
        procs.forEach { it.destroy(); it.waitFor() }
    }

    /**
     * Waits up to 10 s until nothing matches, searching the unmerged tree so text inside merged
     * nodes counts too.
     */
    private fun gone(m: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    /**
     * Text of the primary clip's first item, or null when the clipboard holds nothing.
     */
    private fun clip() = (act.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .primaryClip?.getItemAt(0)?.text?.toString()

    @Test
    fun homeFeedFillsRefreshesAndScrollsToSlot() {
        launch()
        compose.waitForText("Новинки недели")
        listOf("BUDDY300", "Кухня и посуда", "Все категории").forEach { compose.onNodeWithText(it).assertExists() }
        compose.onNodeWithText("ПВЗ в ", substring = true).assertExists()
        // Each section title, once scrolled into view, starts 14 dp from the left edge.
        listOf("Для вас", "Выгодные комплекты", "Хиты продаж").forEach {
            list.performScrollToNode(hasText(it))
            compose.onAllNodesWithText(it).onFirst().assertLeftPositionInRootIsEqualTo(14.dp)
        }
        // Another device puts 5 in the cart; pulling the list down refetches home and its cards.
        post("cart/set", """{"product_id": 1, "qty": 5}""")
        // Scrolls back to the top, where swipeDown pulls the list to refresh.
        list.performScrollToNode(hasText("Новинки недели"))
        list.performTouchInput { swipeDown() }
        compose.waitForText("5\u00A0шт.")
        list.performScrollToNode(hasText("Рекомендуем"))
        // The endless feed brings, page by page, every product that the home lists leave out.
        val titles = { a: JSONArray -> List(a.length()) { a.getJSONObject(it).getString("title") } }
        val home = stub("home")
        // Catalog titles fetched with per_page=60, minus every title in personal_feed and hits.
        // All of the rest must turn up in the feed below.
        val rest = titles(stub("catalog?per_page=60").getJSONArray("items")) -
            (titles(home.getJSONArray("personal_feed")) + titles(home.getJSONArray("hits"))).toSet()
        // performScrollToNode throws until the feed has loaded the page that holds the title, so
        // each attempt is retried inside waitUntil for up to 15 s.
        rest.forEach { t -> compose.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText(t) and !inRow) }.isSuccess } }
        list.performScrollToNode(hasText("Листайте карточки"))
        // The teaser's «Открыть» opens the swipe deck screen.
        compose.onNodeWithText("Открыть").performClick()
        compose.waitForText("Листалка находок")
    }

    @Test
    fun offlineShowsErrorWithBundledDepartmentsThenRetryAndCache() {
        // Binds a free port and releases it at once, so nothing listens there and the app's
        // requests fail.
        val port = ServerSocket(0).use { it.localPort }
        val url = "http://127.0.0.1:$port"
        launch(url)
        compose.waitForText("Повторить")
        // The error text includes the port of the URL that failed.
        compose.onNodeWithText("$port", substring = true).assertExists()
        // The bundled departments still show while the home sections are absent.
        compose.onNodeWithText("Кухня и посуда").assertExists()
        compose.onNodeWithText("Новинки недели").assertDoesNotExist()
        // The server comes up: «Повторить» loads home.
        standIn(port)
        compose.onNodeWithText("Повторить").performClick()
        compose.waitForText("Новинки недели")
        gone(hasText("Повторить"))
        // Down again: the next start shows the cached home and no error.
        scenario!!.close()
        // The only process this test started; removing it from procs keeps tearDown from ending it
        // a second time.
        procs.removeAt(0).apply { destroy(); waitFor() }
        launch(url)
        compose.waitForText("Новинки недели")
        // waitForText failing within 2 s is the proof that no error appears on the cached start.
        assertFalse(runCatching { compose.waitForText("Повторить", timeoutMs = 2_000) }.isSuccess)
    }

    @Test
    fun storyOpensPagesAddsToCartClosesAndOpensProduct() {
        launch()
        compose.waitForText("Новинки недели")
        compose.onNodeWithText("Новинки недели").performClick()
        compose.waitForText("Кашпо керамическое, 2 л")
        // The add button inside the story dialog, not a card's button behind it.
        compose.onNode(hasText("В корзину") and hasAnyAncestor(isDialog())).performClick()
        // The cart's JSON text must list product 36, the product on the story page.
        compose.waitUntil(10_000) {
            StubServer.get("/api/v1/mobile/cart", appSession()).contains("\"product_id\": 36")
        }
        compose.onNodeWithContentDescription("Закрыть").performClick()
        gone(isDialog())
        compose.onNodeWithText("Новинки недели").performClick()
        // A tap at 75% of the width and half the height, on the dialog's right side, moves to the
        // next page.
        compose.onNode(isDialog()).performTouchInput { click(percentOffset(0.75f, 0.5f)) }
        compose.waitForText("Свеча ароматическая «Лаванда»")
        compose.onNodeWithText("Подробнее").performClick()
        // «Подробнее» opens the product page and closes the story dialog.
        compose.waitForText("Артикул: LT-10031")
        gone(isDialog())
    }

    @Test
    fun storyViewerMovesToNextStoryAndClosesAfterLast() {
        launch()
        compose.waitForText("Уютный дом")
        compose.onNodeWithText("Уютный дом").performClick()
        val right = { compose.onNode(isDialog()).performTouchInput { click(percentOffset(0.75f, 0.5f)) } }
        // Four taps on the right side leave the first story and reach «Миски и игрушки».
        repeat(4) { right() }
        compose.waitForText("Миски и игрушки")
        // Three more taps go past that story's last page and close the viewer.
        repeat(3) { right() }
        gone(isDialog())
        // Each story shown is reported once: the first by openStory, the next by the viewer.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        // The story_open events on the server, each given by the story id in its query_text.
        val opens = { stubEvents().filter { it.getString("event_type") == "story_open" }.map { it.getString("query_text") } }
        // Events arrive asynchronously, so the test waits for the later id before comparing the
        // whole list.
        compose.waitUntil(10_000) { "st-pets" in opens() }
        assertEquals(listOf("st-home", "st-pets"), opens())
    }

    @Test
    fun streakChecksInOnceThenCopiesCode() {
        launch()
        compose.waitForText("Отметиться")
        compose.onNodeWithText("Отметиться").performClick()
        compose.waitForText("Отметка дня 1! Доступен промокод WELCOME10")
        // After one check-in the button is gone.
        gone(hasText("Отметиться"))
        compose.onNodeWithText("Серия:", substring = true).performClick()
        compose.waitForText("Промокод WELCOME10 скопирован")
        // Tapping the streak line copies WELCOME10 to the primary clip.
        assertTrue(clip() == "WELCOME10")
        compose.onNodeWithText("GIFT5").performClick()
        // The GIFT5 chip copies its own code; the clipboard is polled because the copy may land
        // after the click.
        compose.waitUntil(5_000) { clip() == "GIFT5" }
    }

    @Test
    fun forcedUpdateStaysSoftUpdateClosesWithLater() {
        // A server reporting 2 as both minimum and latest code brings the forced prompt, which
        // back does not close and which has no «Позже».
        launch(standIn(0, "--min-supported-code", "2", "--latest-code", "2"))
        compose.waitForText("Требуется обновление")
        Espresso.pressBack()
        compose.onNodeWithText("Требуется обновление").assertExists()
        compose.onNodeWithText("Позже").assertDoesNotExist()
        scenario!!.close()
        // With only the latest code at 3, the prompt is optional and «Позже» dismisses it.
        launch(standIn(0, "--latest-code", "3"))
        compose.waitForText("Доступна версия 1.2.0")
        compose.onNodeWithText("Позже").performClick()
        gone(hasText("Доступна версия", substring = true))
    }

    @Test
    fun backPopsScreensThenReturnsHomeThenLeaves() {
        launch()
        compose.waitForText("Новинки недели")
        compose.onNodeWithText("Поиск товаров").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("свеча")
        compose.waitForText("Свеча ароматическая «Лаванда»")
        compose.onNodeWithText("Свеча ароматическая «Лаванда»").performClick()
        compose.waitForText("Артикул: LT-10031")
        // Back pops only the product page; the search field remains.
        Espresso.pressBack()
        gone(hasText("Артикул: LT-10031"))
        compose.onNode(hasSetTextAction()).assertExists()
        // A second back leaves search and returns home.
        Espresso.pressBack()
        gone(hasSetTextAction())
        compose.waitForText("Новинки недели")
        list.performScrollToNode(hasText("Вы смотрели"))
        // The product just opened now shows in the «Вы смотрели» row.
        compose.onAllNodes(hasText("Свеча ароматическая «Лаванда»") and inRow).onFirst().assertExists()
        compose.onNodeWithText("Каталог").performClick()
        compose.waitForText("Каталог LandeTec")
        // Back from the catalog tab returns home rather than closing the activity.
        Espresso.pressBack()
        gone(hasText("Каталог LandeTec"))
        compose.waitForText("Новинки недели")
        assertFalse(act.isFinishing)
        // pressBackUnconditionally does not throw when the back press finishes the activity, which
        // Espresso's plain pressBack would do.
        Espresso.pressBackUnconditionally()
        assertTrue(act.isFinishing)
    }
}
