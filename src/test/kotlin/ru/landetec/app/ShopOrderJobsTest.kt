/*
 * Robolectric UI tests that drive MainActivity through Compose against the Python stub server:
 * checkout from the cart through to the success screen and order history, choosing a pickup point,
 * and the profile screen. Each test clicks by visible text and waits on it through the shared
 * helpers. It then checks the result in two places: server-side orders read through stub, and the
 * app's own "landetec_prefs" file. The init block forces StubServer.baseUrl before the activity
 * rule is built, so landetec.baseUrl is already set when the app starts making requests.
 */
package ru.landetec.app

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.landetec.app.data.formatRub

/** Jobs 13 (checkout), 14 (order success), 15 (pickup point), 16 (profile). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class ShopOrderJobsTest {
    /**
     * Reading the lazy value starts the stub once per JVM, or reuses a base URL that is already
     * set.
     */
    init {
        StubServer.baseUrl
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each read goes through the current activity, including after recreate in
     * pickupPoint.
     */
    private val prefs get() = compose.activity.getSharedPreferences("landetec_prefs", Context.MODE_PRIVATE)

    /**
     * Reads the orders array through stub; the checkout test uses it to prove rejected submits
     * created nothing.
     */
    private fun orders() = stub("orders").getJSONArray("orders")

    /** Also the order history of job 16. */
    @Test
    fun checkoutAndOrderSuccess() {
        val title = "Сумка-шопер из хлопка"
        compose.waitForText(title)
        compose.onCard(title, hasText("В корзину")).performClick()
        // The wait passes only when the cart holds exactly product id 6 with quantity 1.
        compose.waitUntil(10_000) { cartQty() == mapOf(6 to 1) }
        compose.tap("Корзина")
        compose.tap("Оформить заказ")
        compose.waitForText("Подтвердить заказ")
        compose.onNodeWithText("Итого · 1\u00A0шт.").assertExists()
        compose.onNodeWithText("Имя и фамилия").performTextInput("Анна Петрова")
        // Five digits, fewer than the ten the phone rule asks for, so a later submit fails on the
        // phone.
        compose.onNodeWithText("Телефон").performTextInput("12345")
        compose.onNodeWithText("Email").performTextInput("anna@example.ru")
        compose.onNodeWithText("ул. Тверская, 12").assertExists()
        compose.tap("СБП")
        compose.onNodeWithText("СБП").assertIsSelected()

        // With no consent ticked, submit shows the consent error and sends no order.
        compose.tap("Подтвердить заказ")
        compose.waitForText("Подтвердите согласие на обработку ПДн (152-ФЗ)")
        assertEquals(0, orders().length())
        // Waiting for the message to go keeps the next waitForText from matching the old message.
        compose.waitGone("Подтвердите согласие на обработку ПДн (152-ФЗ)")
        compose.tap("Согласен на обработку персональных данных (152-ФЗ)")
        compose.tap("Подтвердить заказ")
        // Consent is now given, so the five-digit phone is the only remaining error.
        compose.waitForText("В телефоне должно быть не меньше 10 цифр")
        assertEquals(0, orders().length())
        compose.waitGone("В телефоне должно быть не меньше 10 цифр")

        // Replacement rather than input, so the earlier five digits do not stay in front of the
        // new number.
        compose.onNodeWithText("Телефон").performTextReplacement("+7 900 123-45-67")
        compose.tap("Подтвердить заказ")
        compose.waitForText("Заказ принят")
        val order = orders().getJSONObject(0)
        assertEquals(890, order.getInt("total_rub"))
        assertEquals("ул. Тверская, 12", order.getString("pvz_address"))
        assertTrue(cartQty().isEmpty())
        val number = order.getString("order_number")
        compose.onNodeWithText("Номер заказа: $number").assertExists()
        // The raw value "created" must not appear as text on the success screen.
        compose.onNodeWithText("created").assertDoesNotExist()
        // formatRub builds the expected amount, so its no-break spaces match the screen.
        compose.onNodeWithText("Сумма: ${formatRub(890)}").assertExists()
        compose.onNodeWithText("ул. Тверская, 12").assertExists()

        compose.tap("Продолжить покупки")
        compose.waitForText("Для вас")
        compose.tap("Профиль")
        // The count is 1 because exactly one order reached the server.
        compose.waitForText("История заказов (1)")
        compose.onNodeWithText(number).assertExists()
    }

    @Test
    fun pickupPoint() {
        // The address tap opens the picker; the city and then the point id narrow the choice.
        compose.tap("ул. Тверская, 12")
        compose.tap("Красноярск")
        compose.tap("OZ-KRS-002")
        // The point id leaving the tree shows the picker has closed.
        compose.waitGone("OZ-KRS-002")
        compose.onNodeWithText("ул. Взлётная, 5").assertExists()
        compose.onNodeWithText("Красноярск").assertExists()
        assertEquals("Красноярск", prefs.getString("pvz_city", null))
        assertEquals("OZ-KRS-002", prefs.getString("pvz_id", null))
        assertEquals("ул. Взлётная, 5", prefs.getString("pvz_addr", null))

        // Recreating the activity checks that the choice is read back from prefs, not only from
        // memory.
        compose.activityRule.scenario.recreate()
        compose.waitForText("Для вас")
        compose.onNodeWithText("ул. Взлётная, 5").assertExists()
        compose.onNodeWithText("Красноярск").assertExists()
    }

    @Test
    fun profile() {
        compose.waitForText("ул. Тверская, 12")
        compose.tap("Профиль")
        compose.waitForText("Москва, ул. Тверская, 12")
        compose.onNodeWithText("Бонусы за активность").assertExists()
        compose.onNodeWithText("Отметиться").assertExists()
        // The theme has three states: "Тёмная" stores true, "Светлая" stores false, and "Как в
        // системе" removes the key altogether.
        compose.tap("Тёмная")
        compose.onNodeWithText("Тёмная").assertIsSelected()
        assertTrue(prefs.getBoolean("dark_mode", false))
        compose.tap("Светлая")
        // The default is true here, so a false result proves that false was stored.
        assertFalse(prefs.getBoolean("dark_mode", true))
        compose.tap("Как в системе")
        assertFalse(prefs.contains("dark_mode"))

        // A substring match, because the seller line holds more text around the name.
        compose.waitForText("Лебедева Анна Сергеевна", substring = true)
        compose.onNodeWithText("ИНН 246500000017", substring = true).assertExists()
        compose.tap("Оферта")
        // Robolectric records the started intent instead of opening it, so its action and path can
        // be checked.
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("/legal/offer", intent.data?.path)
    }
}
