/*
 * Collects the recipient's name, phone and email, a payment method and two consents into state
 * remembered on this screen. It shows the city and pickup address from the store without editing
 * them. The submit button hands all six values to onSubmit in one call, and the bar above it shows
 * the cart total. While state.checkoutSubmitting is true, the button is disabled and shows a
 * spinner. The cards share one modifier chain, and the consent rows are built by ConsentRow.
 */
package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ru.landetec.app.data.formatRub
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick

/**
 * Оформление: контакты, пункт выдачи, способ оплаты, согласия.
 * Поля и согласия не проверяются здесь — это делают стор и сервер.
 */
@Composable
fun CheckoutScreen(
    state: BuddyUiState,
    onBack: () -> Unit,
    onPvzClick: () -> Unit,
    onSubmit: (name: String, phone: String, email: String, paymentMethod: String, consentPdn: Boolean, consentMarketing: Boolean) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    val cart = state.cart
    // The form fields use plain remember, so they start empty each time the screen enters
    // composition and do not come from any stored profile.
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Both consents start unchecked, and submit sends them as they are.
    var consentPdn by remember { mutableStateOf(false) }
    var consentMarketing by remember { mutableStateOf(false) }
    // Stays null until the user taps a method. Once set, the id is kept even if a later cart no
    // longer lists that method or disables it.
    var pickedMethod by remember { mutableStateOf<String?>(null) }
    // With no cart the list is empty. With no enabled method, methodId becomes "", and that empty
    // string is what onSubmit receives. For example, with [card disabled, sbp enabled], "sbp"
    // counts as chosen until a tap.
    val methods = cart?.paymentMethods.orEmpty()
    // Until the user picks, the first enabled method counts as chosen.
    val methodId = pickedMethod ?: methods.firstOrNull { it.enabled }?.id ?: ""
    // One modifier value styles the recipient, payment and consent cards alike: rounded clip,
    // surface fill, hairline border, then inner padding.
    val card = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cs.surface)
        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp)).padding(14.dp)

    Column(Modifier.fillMaxSize().background(cs.background).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
            Text("Оформление", style = MaterialTheme.typography.headlineSmall)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))

        // weight(1f) keeps the bottom bar pinned. The scroll modifier comes before padding, so the
        // padding scrolls with the content.
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(card, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Получатель", style = MaterialTheme.typography.titleMedium)
                // Each field writes straight into its own remembered variable on every keystroke;
                // nothing is trimmed or checked here.
                OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text("Имя и фамилия") },
                    singleLine = true, shape = RoundedCornerShape(12.dp))
                // A phone keyboard is only an input hint; any text can still be typed or pasted.
                OutlinedTextField(phone, { phone = it }, Modifier.fillMaxWidth(), label = { Text("Телефон") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone))
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = { Text("Email") },
                    singleLine = true, shape = RoundedCornerShape(12.dp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
            }

            // Pickup point: the whole card and the trailing label both open the picker sheet.
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(ext.surfaceWell)
                    .bounceClick(0.98f, onClick = onPvzClick).padding(14.dp),
                Arrangement.spacedBy(12.dp), Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.LocationOn, null, tint = cs.primary)
                Column(Modifier.weight(1f)) {
                    // City and address come from the store. This screen only displays them, and
                    // onPvzClick is the way to change them.
                    Text(state.selectedCity, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    Text(state.selectedPvzAddress, color = ext.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                Text("Изменить", color = cs.primary, style = MaterialTheme.typography.labelLarge)
            }

            // With no payment methods, the whole payment card is left out.
            if (methods.isNotEmpty()) {
                Column(card) {
                    Text("Способ оплаты", style = MaterialTheme.typography.titleMedium)
                    // A row is selected when its id equals methodId, so the preselected first
                    // enabled method shows as checked before any tap. Disabled methods are dimmed
                    // to 45% and cannot be selected.
                    methods.forEach { m ->
                        Row(
                            Modifier.fillMaxWidth().alpha(if (m.enabled) 1f else 0.45f)
                                .selectable(m.id == methodId, enabled = m.enabled, role = Role.RadioButton) { pickedMethod = m.id }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null, so the whole row handles the tap through selectable
                            // and reads as one radio button to accessibility services.
                            RadioButton(selected = m.id == methodId, onClick = null, enabled = m.enabled)
                            Text(m.label, style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f).padding(start = 10.dp))
                            // The badge is drawn only when it has visible text.
                            if (m.badge.isNotBlank()) {
                                Text(m.badge, color = cs.primary, style = MaterialTheme.typography.labelSmall,
                                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).background(ext.primaryTint)
                                        .padding(horizontal = 8.dp, vertical = 3.dp))
                            }
                        }
                    }
                }
            }

            Column(card) {
                ConsentRow("Согласен на обработку персональных данных (152-ФЗ)", consentPdn) { consentPdn = it }
                ConsentRow("Хочу получать новости и скидки", consentMarketing) { consentMarketing = it }
            }
        }

        // Bottom bar: order total and the submit button, pinned outside the scroll.
        Column(Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 14.dp, vertical = 10.dp)) {
            // The total line is shown only when a cart is loaded. The submit button shows even
            // without one.
            if (cart != null) {
                Row(Modifier.fillMaxWidth().padding(bottom = 8.dp), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    Text("Итого · ${cart.totalItems}\u00A0шт.", color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium)
                    Text(formatRub(cart.totalRub), style = MaterialTheme.typography.titleLarge)
                }
            }
            // Submit passes the current field values exactly as typed. Disabling the button during
            // checkoutSubmitting blocks a second tap while a submit is in flight.
            Button(
                onClick = { onSubmit(name, phone, email, methodId, consentPdn, consentMarketing) },
                enabled = !state.checkoutSubmitting,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                // During a submit, the spinner sits to the left of the label inside the button.
                if (state.checkoutSubmitting) {
                    CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                }
                Text("Подтвердить заказ", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}

/**
 * toggleable covers the whole row and the checkbox has no handler of its own, so a tap on the text
 * also flips the value, and the row reads as one checkbox.
 */
@Composable
private fun ConsentRow(text: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().toggleable(checked, role = Role.Checkbox, onValueChange = onChange).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(start = 10.dp))
    }
}
