/*
 * Two Compose screens draw read-only views of a shared BuddyUiState and keep no state of their
 * own. Most user actions go back to the caller through the lambda parameters; only copying the
 * promo code to the clipboard and opening document links are handled here. FavoritesScreen shows
 * one of three bodies: a spinner, an empty-state prompt, or a two-column product grid. Which one
 * appears depends on the loading flag and the favorites list. ProfileScreen stacks cards in a lazy
 * column: pickup point, activity streak with a check-in/promo button, a three-way theme choice,
 * order history, seller details with document links, and a footer.
 */
package ru.landetec.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ReceiptLong
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.DarkMode
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.components.ProductCard
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick

/** Избранное — сетка в 2 колонки. */
@Composable
fun FavoritesScreen(
    state: BuddyUiState,
    onProductOpen: (String) -> Unit,
    onQuickAdd: (Int, Int) -> Unit,
    onFavToggle: (Int) -> Unit,
    onBrowseCatalog: () -> Unit,
) {
    // cs is the Material colour scheme; ext supplies the app's extra colours (hairline,
    // textSecondary, textMuted, surfaceWell) that the Material scheme has no slots for.
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // statusBarsPadding keeps the header clear of the system status bar. This outer column does
    // not scroll; scrolling belongs to the grid below.
    Column(Modifier.fillMaxSize().background(cs.background).statusBarsPadding(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 16.dp, vertical = 14.dp),
            Arrangement.SpaceBetween, Alignment.CenterVertically,
        ) {
            // The header row and the 1 dp hairline under it are laid out the same way as in
            // ProfileScreen.
            Text("Избранное", style = MaterialTheme.typography.headlineSmall)
            // The counter is the raw list size, for example "3" for three favorites. It is drawn
            // even while loading, so it can read "0" until the first data arrives.
            Text(state.favorites.size.toString(), color = ext.textSecondary,
                style = MaterialTheme.typography.labelLarge)
        }
        // A full-width 1 dp box in the hairline colour acts as the divider between header and
        // content.
        Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))

        // The spinner shows only when loading and nothing is cached yet. If favorites already hold
        // items during a reload, the grid stays on screen instead of flashing a spinner.
        if (state.favoritesLoading && state.favorites.isEmpty()) {
            Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator(strokeWidth = 2.5.dp) }
        } else if (state.favorites.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(28.dp), Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // A 64 dp rounded tile with a 30 dp outlined heart inside forms the
                    // empty-state illustration.
                    Box(
                        Modifier.size(64.dp).clip(RoundedCornerShape(20.dp)).background(ext.surfaceWell),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Outlined.FavoriteBorder, null, modifier = Modifier.size(30.dp), tint = ext.textMuted)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("Избранное пока пусто", style = MaterialTheme.typography.titleLarge)
                    Text("Нажимайте сердечко на карточках или листайте находки — лента подстроится под ваш вкус",
                        modifier = Modifier.padding(top = 6.dp, bottom = 18.dp),
                        style = MaterialTheme.typography.bodyMedium, color = ext.textSecondary)
                    // The button only calls onBrowseCatalog. Any navigation is left to the caller.
                    Button(onClick = onBrowseCatalog, modifier = Modifier.height(46.dp)) {
                        Text("Вдохновиться")
                    }
                }
            }
        } else {
            // GridCells.Fixed(2) always gives two equal columns whatever the screen width. The
            // spacing is 10 dp horizontally and 18 dp vertically.
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(10.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keys are "fav_" plus the product id, and lazy grid keys must be unique, so the
                // same id must not appear twice in favorites. isFav is passed as true because
                // every item here comes from the favorites list. cartQty falls back to 0 when the
                // id is missing from cartQtyMap. Opening passes the slug, while quantity and
                // favourite changes pass the numeric id.
                items(state.favorites, key = { "fav_${it.id}" }) { product ->
                    ProductCard(
                        item = product, cartQty = state.cartQtyMap[product.id] ?: 0,
                        isFav = true,
                        onOpen = { onProductOpen(product.slug) },
                        onSetQty = { qty -> onQuickAdd(product.id, qty) },
                        onToggleFav = { onFavToggle(product.id) },
                    )
                }
            }
        }
    }
}

/** Профиль: пункт выдачи, бонусы, тема, заказы, документы. */
@Composable
fun ProfileScreen(
    state: BuddyUiState,
    onPvzClick: () -> Unit,
    onDarkModeChange: (Boolean?) -> Unit,
    onStreakCheckIn: () -> Unit,
    onPromoReferralCopy: (String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // The context is captured once for the clipboard service and for starting link activities.
    val context = LocalContext.current

    // Открывает ссылку во внешнем приложении; ошибки запуска игнорируются.
    fun openExternal(context: Context, url: String) {
        // The typical failure swallowed here is ActivityNotFoundException, thrown when no
        // installed app can open the link. The tap then simply has no visible effect.
        runCatching {
            // ACTION_VIEW with the parsed URI lets the system pick an app, usually a browser, to
            // show the page.
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            )
        }
    }

    Column(Modifier.fillMaxSize().background(cs.background).statusBarsPadding(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier.fillMaxWidth().background(cs.surface).padding(horizontal = 16.dp, vertical = 14.dp),
            Arrangement.Start, Alignment.CenterVertically,
        ) {
            Text("Профиль Northmart", style = MaterialTheme.typography.headlineSmall)
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))

        // Each item block below is one entry of the lazy list, spaced 12 dp apart. Order items are
        // added with items(), so long histories are composed only as they scroll into view.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // ПВЗ-карточка.
            item {
                // The whole row is clickable and calls onPvzClick. The "Изменить" text on the
                // right is only a visual cue and has no handler of its own.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(ext.surfaceWell).clickable(onClick = onPvzClick).padding(14.dp),
                    Arrangement.spacedBy(12.dp), Alignment.CenterVertically,
                ) {
                    Icon(Icons.Rounded.LocationOn, null, tint = cs.primary)
                    Column(Modifier.weight(1f)) {
                        Text("Пункт выдачи заказов (0\u00a0\u20bd)",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                        // City and address are joined with a comma. If either is empty, the line
                        // still shows the separator.
                        Text("${state.selectedCity}, ${state.selectedPvzAddress}",
                            color = ext.textSecondary, style = MaterialTheme.typography.bodySmall)
                    }
                    Text("Изменить", color = cs.primary, style = MaterialTheme.typography.labelLarge)
                }
            }

            // Бонусы (streak).
            item {
                // st is read once for this item; the title line, button colour, label and click
                // action all branch on the same snapshot.
                val st = state.streak
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(cs.surface)
                        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Rounded.LocalFireDepartment, null, tint = ext.salePrice)
                            Column {
                                Text("Бонусы за активность",
                                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                                // Both counters come straight from the streak state without any
                                // formatting, for example "Серия: 5 дн.".
                                Text("Серия: ${st.streakDays} дн. · Лайков в листалке: ${st.swipeLikesCount}",
                                    color = ext.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                        // Before check-in the pill is filled with the primary colour and carries
                        // onPrimary text. After check-in it switches to a tint background with
                        // primary text, matching the colour choice made for the label at 209.
                        Box(
                            Modifier.clip(CircleShape)
                                .background(if (st.checkedInToday) ext.primaryTint else cs.primary)
                                .bounceClick(enabled = true) {
                                    // Once checked in today, the same button shows the promo code
                                    // and copies it instead of checking in again. The cast is
                                    // "as?", so if the clipboard service is unavailable the copy
                                    // is skipped, but onPromoReferralCopy still fires with the code.
                                    if (st.checkedInToday) {
                                        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE)
                                            as? ClipboardManager
                                        // The "Promo" label only describes the clip; the text
                                        // actually copied is activePromoCode.
                                        cm?.setPrimaryClip(ClipData.newPlainText("Promo", st.activePromoCode))
                                        // This callback runs after the clipboard write and
                                        // receives the same code string.
                                        onPromoReferralCopy(st.activePromoCode)
                                    } else onStreakCheckIn()
                                }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                        ) {
                            // After check-in the pill's label becomes the promo code itself, so
                            // the user sees exactly what a tap will copy.
                            Text(if (st.checkedInToday) st.activePromoCode else "Отметиться",
                                color = if (st.checkedInToday) cs.primary else cs.onPrimary,
                                style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold))
                        }
                    }
                }
            }

            // Тема.
            item {
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(cs.surface)
                        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.DarkMode, null, tint = cs.primary, modifier = Modifier.size(20.dp))
                        Text("Тема оформления",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // darkThemeOverride is a Boolean? with three states: null follows the
                        // system, false forces light, true forces dark. Exactly one chip is
                        // selected for any value. A tap only reports the choice, so the highlight
                        // moves only once the caller updates the state.
                        FilterChip(selected = state.darkThemeOverride == null,
                            onClick = { onDarkModeChange(null) }, label = { Text("Как в системе") })
                        FilterChip(selected = state.darkThemeOverride == false,
                            onClick = { onDarkModeChange(false) }, label = { Text("Светлая") })
                        FilterChip(selected = state.darkThemeOverride == true,
                            onClick = { onDarkModeChange(true) }, label = { Text("Тёмная") })
                    }
                }
            }

            // Заказы.
            item {
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.AutoMirrored.Rounded.ReceiptLong, null, tint = cs.primary, modifier = Modifier.size(20.dp))
                    // The count matches orders.size, for example "(2)" for two orders; when it is
                    // "(0)" the explanatory text below replaces the list.
                    Text("История заказов (${state.orders.size})",
                        style = MaterialTheme.typography.titleLarge)
                }
            }
            // With no orders, a single text item stands in for the list. Otherwise each order gets
            // its own card keyed by orderNumber, so order numbers must be unique within the list.
            if (state.orders.isEmpty()) {
                item {
                    Text(
                        "Заказов в этой сессии пока нет. Все заказы оформляются с бесплатной доставкой в ПВЗ.",
                        color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium,
                    )
                }
            } else items(state.orders, key = { it.orderNumber }) { order ->
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(cs.surface)
                        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                ) {
                    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                        Text(order.orderNumber, color = ext.textMuted, style = MaterialTheme.typography.labelSmall)
                        // totalRub is printed as-is with a trailing ruble sign, with no thousands
                        // grouping or decimal formatting applied here.
                        Text("${order.totalRub} ₽",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    }
                    // The summary carries only the number of items, not the lines themselves.
                    Text("Товаров: ${order.itemsCount}",
                        color = ext.textSecondary, style = MaterialTheme.typography.bodySmall)
                    // City and pickup address come from the order itself, not from the current
                    // selection. A past order keeps its own destination after the user changes
                    // pickup point.
                    Text("ПВЗ: ${order.deliveryCity}, ${order.pvzAddress}", color = ext.textMuted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }

            // Продавец / реквизиты.
            item {
                // s is the seller details record; its fields are printed verbatim, so any
                // formatting of phone or address comes from the data.
                val s = state.sellerInfo
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
                        .background(cs.surface)
                        .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Gavel, null, tint = cs.primary, modifier = Modifier.size(19.dp))
                        Text("Продавец и документы",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold))
                    }
                    // The seller details are one Text with embedded line breaks. A fixed 17 sp
                    // line height keeps the four lines evenly spaced.
                    Text("${s.name}\nИНН ${s.inn} · ОГРНИП ${s.ogrnip}\n${s.address}\nТел.: ${s.phone} · ${s.email}",
                        color = ext.textSecondary,
                        style = MaterialTheme.typography.bodySmall.copy(lineHeight = 17.sp))
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top) {
                        // Each of the three links opens a fixed URL through openExternal. They
                        // share its behaviour of doing nothing when no app can handle the link.
                        Text("Оферта", Modifier.clickable { openExternal(context, "https://northmart.example/legal/offer") },
                            color = cs.primary, style = MaterialTheme.typography.labelMedium)
                        Text("Политика ПДн", Modifier.clickable { openExternal(context, "https://northmart.example/legal/privacy") },
                            color = cs.primary, style = MaterialTheme.typography.labelMedium)
                        Text("149-ФЗ", Modifier.clickable { openExternal(context, "https://northmart.example/legal/recommendations") },
                            color = cs.primary, style = MaterialTheme.typography.labelMedium)
                    }
                }
            }

            // The footer is static text with no dependence on state. The bottom padding keeps it
            // off the list's last edge.
            item {
                Text(
                    "Northmart Android v1.0.0 · northmart.example\n" +
                        "На сайте и в приложении применяются рекомендательные технологии (149-ФЗ). " +
                        "Чеки формируются по 54-ФЗ.",
                    modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
                    color = ext.textMuted,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.5.sp),
                )
            }
        }
    }
}
