/*
 * Builds the home screen as one lazy column inside a pull-to-refresh box, with keyed sections in a
 * fixed order. These sections are the pickup point, search, error, stories, streak, promo codes,
 * departments, swipe entry, curated lists, recently viewed and an endless feed. All data comes
 * from BuddyUiState, and every tap goes out through a callback, so this screen holds no state of
 * its own beyond remembered values. Each product card goes through one lambda that tags opens and
 * adds with the card's recSource, or with its list name when that is blank. The endless feed is
 * first flattened into blocks of ad slots and rows of two. Composing the last block asks
 * onEndlessScrollEnd for the next page.
 */
package ru.landetec.app.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.AccountCircle
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.LocalFireDepartment
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Style
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.NativeFeedSlotDto
import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.state.AppRoute
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.components.ProductCard
import ru.landetec.app.ui.components.ProductCardSkeleton
import ru.landetec.app.ui.theme.CatalogIconVector
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick
import ru.landetec.app.ui.theme.departmentVisual

/** Блок бесконечной ленты: либо промо-слот (перед товаром [start]), либо ряд из 1–2 карточек. */
private class EndlessBlock(val start: Int, val slot: NativeFeedSlotDto?, val cards: List<ProductCardDto>)

/**
 * Главная: ПВЗ, поиск, истории, серия, промокоды, разделы, подборки и бесконечная лента.
 * Потянуть вниз — обновить.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    state: BuddyUiState,
    onPvzClick: () -> Unit,
    onSearchClick: () -> Unit,
    onBarcodeClick: () -> Unit,
    onSwipeClick: () -> Unit,
    onStoryClick: (Int) -> Unit,
    onStreakClick: () -> Unit,
    onBrandsClick: () -> Unit,
    onCategoryClick: (AppRoute) -> Unit,
    onProductOpen: (String, String) -> Unit,
    onQuickAdd: (Int, Int, String) -> Unit,
    onFavToggle: (Int) -> Unit,
    onRefresh: () -> Unit,
    onPromoApply: (String) -> Unit,
    onProfileClick: () -> Unit,
    onEndlessScrollEnd: () -> Unit,
    onCardPhotoSwipe: (Int, String, Int) -> Unit,
    onNativeSlotClick: (NativeFeedSlotDto) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    /**
     * home is null until the first home payload arrives. The banner, promo and curated sections
     * then drop out, while the top row, search, streak, departments and swipe entry still render.
     */
    val home = state.home
    // One card composable for every list, so all of them share cart/fav state and the source tag.
    val card: @Composable (ProductCardDto, String, Modifier) -> Unit = { p, list, mod ->
        ProductCard(
            item = p,
            cartQty = state.cartQtyMap[p.id] ?: 0,
            isFav = p.id in state.favIds,
            onOpen = { onProductOpen(p.slug, p.recSource.ifBlank { list }) },
            onSetQty = { q -> onQuickAdd(p.id, q, p.recSource.ifBlank { list }) },
            onToggleFav = { onFavToggle(p.id) },
            modifier = mod,
            onPhotoSwiped = { idx -> onCardPhotoSwipe(p.id, p.categoryName, idx) },
        )
    }
    // A slot at index i is emitted before item i and breaks the current pair, so rows stay ≤ 2.
    val blocks = remember(state.endlessItems, state.endlessNativeSlots) {
        // Walks the feed once, pairing cards and cutting a row short where a slot sits. For items
        // 0–4 with a slot at 3, the blocks are row_0 [0,1], row_2 [2], slot_3, row_3 [3,4]. A slot
        // is placed only at an index that has an item, so a slot at or past the feed size is never
        // shown. The result is recomputed only when the items or the slots change.
        buildList {
            var row = mutableListOf<ProductCardDto>()
            var rowStart = 0
            // Slots are looked up by the item index i, so a slot at i is placed just before item
            // i.
            state.endlessItems.forEachIndexed { i, p ->
                state.endlessNativeSlots[i]?.let { s ->
                    if (row.isNotEmpty()) add(EndlessBlock(rowStart, null, row))
                    // A new list is made instead of clearing the old one, because the block just
                    // added still holds that list.
                    row = mutableListOf()
                    add(EndlessBlock(i, s, emptyList()))
                }
                // rowStart records the index of a row's first card. That index becomes the row's
                // key, so each row key stays unique.
                if (row.isEmpty()) rowStart = i
                row += p
                // A full pair is flushed at once, and again a fresh list replaces it rather than
                // clearing it.
                if (row.size == 2) { add(EndlessBlock(rowStart, null, row)); row = mutableListOf() }
            }
            // An odd last card is flushed as a one-card row.
            if (row.isNotEmpty()) add(EndlessBlock(rowStart, null, row))
        }
    }
    val context = LocalContext.current
    // Copies a promo code to the clipboard; onPromoApply then tells the user it was copied.
    val copyPromo: (String) -> Unit = { code ->
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("Promo", code))
        onPromoApply(code)
    }
    /**
     * Streak, swipe and slot tiles share one shape and one modifier. Padding comes first in
     * cardMod, so each tile is inset 14 dp and its clip, fill and border sit inside that inset.
     */
    val tileShape = RoundedCornerShape(16.dp)
    val hPad = PaddingValues(horizontal = 14.dp)
    val cardMod = Modifier.padding(hPad).fillMaxWidth().clip(tileShape).background(cs.surface)
        .border(1.dp, ext.hairline, tileShape)

    /**
     * The indicator follows state.homeRefreshing. onRefresh only asks for a reload, and the
     * spinner stops when the store clears that flag.
     */
    PullToRefreshBox(
        isRefreshing = state.homeRefreshing,
        onRefresh = onRefresh,
        modifier = Modifier.fillMaxSize().background(cs.background).statusBarsPadding(),
    ) {
        // Every item has a fixed key, so sections appearing or vanishing do not shift the identity
        // of the others.
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ── ПВЗ + профиль
            item(key = "top") {
                Row(Modifier.fillMaxWidth().padding(start = 14.dp, end = 4.dp, top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Row(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(onClick = onPvzClick).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Place, null, Modifier.size(20.dp), tint = cs.primary)
                        // weight with fill = false lets the text column shrink to its content, so
                        // the arrow icon sits right after the address instead of at the far edge.
                        Column(Modifier.padding(start = 6.dp).weight(1f, fill = false)) {
                            Text(state.selectedCity, color = ext.textSecondary, style = MaterialTheme.typography.labelSmall)
                            Text(state.selectedPvzAddress, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                        }
                        Icon(Icons.Rounded.KeyboardArrowDown, null, tint = ext.textMuted)
                    }
                    IconButton(onClick = onProfileClick) { Icon(Icons.Rounded.AccountCircle, "Профиль", Modifier.size(28.dp)) }
                }
            }
            // The delivery banner shows only when home is loaded and the banner text is not blank.
            home?.deliveryBanner?.takeIf { it.isNotBlank() }?.let { banner ->
                item(key = "banner") {
                    Row(
                        Modifier.padding(hPad).fillMaxWidth().clip(RoundedCornerShape(12.dp))
                            .background(ext.deliveryGreen.copy(alpha = 0.12f)).padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.LocalShipping, null, Modifier.size(18.dp), tint = ext.deliveryGreen)
                        Text(banner, color = ext.deliveryGreen, fontWeight = FontWeight.SemiBold, fontSize = 13.sp, modifier = Modifier.padding(start = 8.dp))
                    }
                }
            }
            // ── Поиск + штрихкод
            item(key = "search") {
                // This only looks like a search field: the whole pill just calls onSearchClick.
                Row(Modifier.padding(hPad).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Row(
                        Modifier.weight(1f).height(44.dp).clip(CircleShape).background(ext.surfaceWell)
                            .clickable(onClick = onSearchClick).padding(horizontal = 14.dp),
                        horizontalArrangement = Arrangement.spacedBy(9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), tint = ext.textMuted)
                        Text("Поиск товаров", color = ext.textMuted, fontSize = 15.sp)
                    }
                    IconButton(onClick = onBarcodeClick) { Icon(Icons.Rounded.QrCodeScanner, "Сканировать штрихкод", tint = cs.primary) }
                }
            }
            val err = state.homeError
            // An error shows a retry button that uses the same onRefresh as a pull. Further down,
            // it also hides the curated lists.
            if (err != null) {
                item(key = "error") {
                    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(err, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium, color = ext.textSecondary)
                        Spacer(Modifier.height(8.dp))
                        Button(onClick = onRefresh) { Text("Повторить") }
                    }
                }
            }
            // ── Истории: просмотренные — приглушённые, с серой обводкой
            if (state.stories.isNotEmpty()) {
                item(key = "stories") {
                    LazyRow(contentPadding = hPad, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        // onStoryClick gets the story's position in state.stories, not its id.
                        itemsIndexed(state.stories) { i, s ->
                            val viewed = s.id in state.viewedStoryIds
                            // A story counts as viewed when its id is in viewedStoryIds. Viewed
                            // stories are drawn at 55% opacity with a hairline ring instead of the
                            // primary one.
                            Column(Modifier.width(72.dp).bounceClick { onStoryClick(i) }.alpha(if (viewed) 0.55f else 1f), horizontalAlignment = Alignment.CenterHorizontally) {
                                BuddyProductImage(
                                    s.coverUrl,
                                    Modifier.size(66.dp).border(2.dp, if (viewed) ext.hairline else cs.primary, CircleShape).padding(4.dp).clip(CircleShape),
                                )
                                Text(s.title, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, fontSize = 11.sp, lineHeight = 13.sp, modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                    }
                }
            }
            // ── Ежедневная серия
            item(key = "streak") {
                val st = state.streak
                // Whether the user has checked in today decides the subtitle, the trailing chip
                // and what a tap does.
                val on = st.checkedInToday
                // After a check-in, a tap copies the active promo code. Before it, a tap calls
                // onStreakClick. For example, before a check-in the subtitle reads "Награда на 7-й
                // день · …" when nextMilestoneDays is 7.
                InfoCard(
                    Icons.Rounded.LocalFireDepartment, "Серия: ${st.streakDays} дн. подряд",
                    if (on) st.activePromoLabel else "Награда на ${st.nextMilestoneDays}-й день · ${st.activePromoLabel}",
                    cardMod.bounceClick(0.97f) { if (on) copyPromo(st.activePromoCode) else onStreakClick() },
                ) {
                    Text(
                        if (on) st.activePromoCode else "Отметиться", color = if (on) cs.primary else cs.onPrimary,
                        style = MaterialTheme.typography.labelLarge,
                        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(if (on) ext.primaryTint else cs.primary)
                            .padding(horizontal = 12.dp, vertical = 7.dp),
                    )
                }
            }
            // ── Промокоды
            val promos = home?.promos.orEmpty()
            // Promo chips come only from a loaded home, and a tap on one copies its code.
            if (promos.isNotEmpty()) {
                item(key = "promos") {
                    LazyRow(contentPadding = hPad, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(promos) { p ->
                            Column(
                                Modifier.clip(RoundedCornerShape(12.dp)).background(ext.saleSoftBg)
                                    .bounceClick { copyPromo(p.code) }.padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                Text(p.code, color = ext.salePrice, style = MaterialTheme.typography.labelLarge)
                                Text(p.title, color = ext.textSecondary, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                            }
                        }
                    }
                }
            }
            // ── Разделы (при ошибке — из встроенного списка)
            item(key = "depts") {
                // The departments row is always shown, and its first tile calls onBrandsClick
                // rather than opening a department.
                LazyRow(contentPadding = hPad, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item(key = "all") {
                        DeptTile("Все категории", CatalogIconVector, ext.primaryTint, cs.primary, onBrandsClick)
                    }
                    items(state.departments, key = { it.id }) { d ->
                        val v = departmentVisual(d.slug)
                        // Each department's icon and colors come from departmentVisual by slug, in
                        // the light or dark pair chosen by ext.isDark.
                        DeptTile(d.name, v.icon, if (ext.isDark) v.bgDark else v.bgLight, if (ext.isDark) v.fgDark else v.fgLight) {
                            // A department tap opens a catalog feed route built from its name and
                            // slug.
                            onCategoryClick(AppRoute.CatalogFeed(title = d.name, categorySlug = d.slug))
                        }
                    }
                }
            }
            // ── Вход в свайп-подборку
            item(key = "swipe") {
                InfoCard(Icons.Rounded.Style, "Свайп-подборка", "Вправо — в избранное, влево — дальше", cardMod.bounceClick(0.97f, onClick = onSwipeClick)) {
                    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = ext.textMuted)
                }
            }
            // ── Подборки или скелетоны
            if (state.homeLoading) {
                // While home is loading, two skeleton cards stand in for all the curated lists.
                item(key = "skeleton") {
                    Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        repeat(2) { ProductCardSkeleton(Modifier.weight(1f)) }
                    }
                }
            } else if (home != null && err == null) {
                // The curated lists show only when home is loaded and there is no error. Empty
                // lists are dropped, and each list's src serves as both its key suffix and the
                // card source tag.
                listOf(
                    Triple("Для вас", home.personalFeed, "personal_feed"),
                    Triple("Выгодные комплекты", home.kits, "kits"),
                    Triple("Хиты продаж", home.hits, "hits"),
                ).filter { it.second.isNotEmpty() }.forEach { (title, list, src) ->
                    item(key = "sec_$src") {
                        Column {
                            SectionHeaderRow(title, modifier = Modifier.padding(hPad))
                            LazyRow(contentPadding = hPad, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                items(list) { p -> card(p, src, Modifier.width(156.dp)) }
                            }
                        }
                    }
                }
            }
            // ── Недавно просмотренные
            if (state.recentlyViewed.isNotEmpty()) {
                item(key = "recent") {
                    Column(Modifier.padding(hPad)) {
                        SectionHeaderRow("Вы смотрели")
                        // This strip gets onProductOpen and onQuickAdd directly, not through the
                        // card lambda above.
                        HorizontalProductStrip(state.recentlyViewed, state.cartQtyMap, state.favIds, onProductOpen, onQuickAdd, onFavToggle)
                    }
                }
            }
            // ── Бесконечная лента
            if (blocks.isNotEmpty()) item(key = "endless_head") { SectionHeaderRow("Рекомендуем", modifier = Modifier.padding(hPad)) }
            // Slot blocks use the key slot_i and rows use row_start. The prefixes keep a slot and
            // a row that start at the same index apart, for example slot_3 and row_3.
            blocks.forEachIndexed { bi, b ->
                item(key = if (b.slot != null) "slot_${b.start}" else "row_${b.start}") {
                    // Copying the slot into a local val lets it be used as non-null in the click
                    // lambda.
                    val slot = b.slot
                    if (slot != null) {
                        NativeSlotCard(slot, cardMod) { onNativeSlotClick(slot) }
                    } else {
                        Row(Modifier.padding(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            b.cards.forEach { p -> card(p, "endless_feed", Modifier.weight(1f)) }
                            // A one-card row gets an equal spacer, so the lone card keeps half the
                            // width.
                            if (b.cards.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                    // Composing the last block means the end is near: ask for the next page once per size.
                    if (bi == blocks.lastIndex) {
                        // Keyed on the feed size, this fires once per size. If a load is already
                        // running or there are no more pages, it does nothing and does not run
                        // again until the size changes. An empty feed has no blocks, so it never
                        // asks for a page.
                        LaunchedEffect(state.endlessItems.size) {
                            if (state.endlessHasMore && !state.endlessLoading) onEndlessScrollEnd()
                        }
                    }
                }
            }
            // The loading spinner is the last item, so it appears below the last row while the
            // next page loads.
            if (state.endlessLoading) {
                item(key = "endless_loading") {
                    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(26.dp), strokeWidth = 2.5.dp)
                    }
                }
            }
        }
    }
}

/** Карточка-строка: иконка, заголовок, подпись и правый элемент. */
@Composable
private fun InfoCard(icon: ImageVector, title: String, subtitle: String, modifier: Modifier, trailing: @Composable () -> Unit) {
    // The caller's modifier comes first and carries the tile look and the click. The 12 dp padding
    // is added inside it.
    Row(modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(30.dp), tint = MaterialTheme.colorScheme.primary)
        Column(Modifier.weight(1f).padding(horizontal = 10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, color = LocalBuddyColors.current.textSecondary, style = MaterialTheme.typography.bodySmall)
        }
        trailing()
    }
}

/** Ярлык раздела: цветной круг с иконкой и подпись в две строки. */
@Composable
private fun DeptTile(name: String, icon: ImageVector, bg: Color, fg: Color, onClick: () -> Unit) {
    // The label is limited to two lines, and longer names are cut with an ellipsis.
    Column(Modifier.width(76.dp).bounceClick(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(56.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
            Icon(icon, null, Modifier.size(26.dp), tint = fg)
        }
        Text(name, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center, fontSize = 11.5.sp, lineHeight = 14.sp, modifier = Modifier.padding(top = 4.dp))
    }
}

/** Промо-слот ленты во всю ширину: бейдж, заголовок, подзаголовок и кнопка. */
@Composable
private fun NativeSlotCard(slot: NativeFeedSlotDto, modifier: Modifier, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // The tint is drawn over the surface fill that cardMod already applies, inside the same
    // rounded clip.
    Column(modifier.background(ext.primaryTint).padding(14.dp)) {
        Text(
            slot.badge, color = cs.onPrimary, style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(cs.primary).padding(horizontal = 7.dp, vertical = 2.dp),
        )
        Text(slot.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(top = 6.dp))
        if (slot.subtitle.isNotBlank()) Text(slot.subtitle, color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium)
        // Only this button calls onClick; the rest of the slot card does not react to taps.
        Button(onClick = onClick, modifier = Modifier.padding(top = 8.dp)) { Text(slot.cta) }
    }
}
