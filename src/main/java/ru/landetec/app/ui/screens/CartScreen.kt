/*
 * Renders the cart held in BuddyUiState in one of three forms: a spinner, an empty placeholder, or
 * a list with a pinned checkout bar. The screen keeps only one piece of its own state, the promo
 * draft; every change goes up through callbacks, and the new cart comes back through state.
 * Quantity changes pass the line's productId and the new quantity to onQtyChange, and the promo
 * draft reaches onPromoChange only when the apply button is pressed. Totals, discounts and line
 * sums come ready from the cart object; nothing is computed here. The item cards, the promo block
 * and the totals block all share the card look from cartCardModifier.
 */
package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import ru.landetec.app.data.CartItemDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.components.CartActionControl
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick

/** Корзина: позиции, промокод, итоги и переход к оформлению. */
@Composable
fun CartScreen(
    state: BuddyUiState,
    onQtyChange: (Int, Int) -> Unit,
    onProductOpen: (String) -> Unit,
    onPromoChange: (String) -> Unit,
    onCheckout: () -> Unit,
    onBrowseCatalog: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    val cart = state.cart
    Column(Modifier.fillMaxSize().background(cs.background).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 16.dp, vertical = 14.dp),
            Arrangement.SpaceBetween, Alignment.CenterVertically,
        ) {
            Text("Корзина", style = MaterialTheme.typography.headlineSmall)
            // The item count in the header appears only for a loaded cart with at least one item.
            if (cart != null && cart.totalItems > 0) {
                Text("${cart.totalItems}\u00A0шт.", color = ext.textSecondary, style = MaterialTheme.typography.labelLarge)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))

        // The spinner shows only before the first payload; reloads keep the old cart on screen.
        if (state.cartLoading && cart == null) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(strokeWidth = 2.5.dp) }
        } else if (cart == null || cart.items.isEmpty()) {
            // A cart that is still null once loading is over, and a cart with no lines, both get
            // this placeholder and a link to the catalog.
            Box(Modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(ext.surfaceWell),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.ShoppingCart, null, modifier = Modifier.size(30.dp), tint = ext.textMuted)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("Корзина пуста", style = MaterialTheme.typography.titleLarge)
                    Text("Добавьте товары из каталога или ленты — они появятся здесь",
                        modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
                        style = MaterialTheme.typography.bodyMedium, color = ext.textSecondary)
                    Button(onClick = onBrowseCatalog, modifier = Modifier.height(46.dp)) { Text("Перейти в каталог") }
                }
            }
        } else {
            // A local draft of the code; it is re-seeded whenever the store's stored code changes.
            var promo by remember(state.promoInput) { mutableStateOf(state.promoInput) }
            // weight(1f) gives the list only the height left over, so the checkout bar below it
            // stays on screen however long the cart is.
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lines are keyed by productId, so each product must appear once in cart.items; a
                // duplicate key makes the lazy list throw. The stepper passes the new quantity
                // together with this line's productId.
                items(cart.items, key = { "line_${it.productId}" }) { line ->
                    CartLine(line, onOpen = { onProductOpen(line.slug) }, onSetQty = { onQtyChange(line.productId, it) })
                }
                item("promo") {
                    Column(cartCardModifier(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Typing changes only the local draft, and nothing reaches the store
                            // until the button is pressed.
                            OutlinedTextField(
                                value = promo,
                                onValueChange = { promo = it },
                                placeholder = { Text("Промокод") },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.weight(1f),
                            )
                            // Sends the draft as it stands. Once the store saves a different code,
                            // promoInput changes and the draft is seeded again from it.
                            OutlinedButton(onClick = { onPromoChange(promo) }) { Text("Применить") }
                        }
                        // The server's promo message is green when the code is valid and in the
                        // sale color otherwise. A blank message hides the line.
                        if (cart.promoMessage.isNotBlank()) {
                            Text(cart.promoMessage, style = MaterialTheme.typography.bodySmall,
                                color = if (cart.promoValid) ext.deliveryGreen else ext.salePrice)
                        }
                        // Each applied discount rule from the cart is listed as its own bullet
                        // line.
                        cart.appliedRules.forEach { rule ->
                            Text("• $rule", style = MaterialTheme.typography.bodySmall, color = ext.textSecondary)
                        }
                    }
                }
                item("totals") {
                    Column(cartCardModifier(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        TotalRow("Товары", formatRub(cart.subtotalRub))
                        // The discount row appears only for a positive discount and is shown with
                        // a leading minus.
                        if (cart.discountRub > 0) TotalRow("Скидка", "−${formatRub(cart.discountRub)}", ext.salePrice)
                        // A delivery price of exactly 0 reads "Бесплатно" in green. Any other
                        // amount is formatted in rubles with the default text color.
                        TotalRow(
                            "Доставка",
                            if (cart.deliveryRub == 0) "Бесплатно" else formatRub(cart.deliveryRub),
                            if (cart.deliveryRub == 0) ext.deliveryGreen else Color.Unspecified,
                        )
                        Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))
                        // The grand total comes straight from cart.totalRub and is not summed from
                        // the rows above.
                        TotalRow("Итого", formatRub(cart.totalRub), bold = true)
                    }
                }
            }
            // The checkout button stays pinned under the list, outside the scroll.
            Box(Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 14.dp, vertical = 10.dp)) {
                // The button is enabled whenever the list is shown and only calls onCheckout.
                Button(onClick = onCheckout, modifier = Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp)) {
                    Text("Оформить заказ", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/**
 * This is composable because it reads the theme and LocalBuddyColors. The order matters: clip
 * comes before background so the fill is rounded, the border traces the same shape, and padding
 * comes last so it pads the inside.
 */
@Composable
private fun cartCardModifier(): Modifier {
    val ext = LocalBuddyColors.current
    return Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
        .background(MaterialTheme.colorScheme.surface)
        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
        .padding(14.dp)
}

/** Позиция корзины: тап по фото/названию открывает товар, справа сумма и степпер. */
@Composable
private fun CartLine(line: CartItemDto, onOpen: () -> Unit, onSetQty: (Int) -> Unit) {
    val ext = LocalBuddyColors.current
    Row(cartCardModifier(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Only this left part opens the product. The price and stepper column sits outside it, so
        // stepper taps never open the product.
        Row(Modifier.weight(1f).bounceClick(0.98f, onClick = onOpen), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            BuddyProductImage(line.thumb, Modifier.size(72.dp).clip(RoundedCornerShape(12.dp)).background(ext.surfaceWell))
            Column(Modifier.weight(1f)) {
                Text(line.title, style = MaterialTheme.typography.bodyMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                    // The struck-out old price is shown only when the line has one.
                    Text(formatRub(line.priceRub), style = MaterialTheme.typography.labelLarge)
                    line.oldPriceRub?.let {
                        Text(formatRub(it), color = ext.textMuted, style = MaterialTheme.typography.labelSmall
                            .copy(textDecoration = TextDecoration.LineThrough))
                    }
                }
                // The kit label appears only for kits of two or more pieces.
                if (line.kitQty > 1) {
                    Text("Комплект ${line.kitQty}\u00A0шт.", color = ext.textSecondary, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The line sum is shown as the cart reports it, not as price times quantity.
            Text(formatRub(line.lineTotalRub), style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold))
            // The stepper shows line.qty and reports the quantity it asks for; the line changes
            // only after the cart in state is updated.
            CartActionControl(qty = line.qty, onSetQty = onSetQty, modifier = Modifier.width(108.dp))
        }
    }
}

@Composable
private fun TotalRow(label: String, value: String, color: Color = Color.Unspecified, bold: Boolean = false) {
    // bold switches both texts to the larger style and is used only for the grand total.
    // Color.Unspecified leaves the value in the default text color.
    val style = if (bold) MaterialTheme.typography.titleLarge else MaterialTheme.typography.bodyMedium
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(label, style = style)
        Text(value, style = style, color = color)
    }
}
