/*
 * Compose screens for browsing a product catalogue: a list of departments and a feed of one
 * category's products. CatalogRootScreen has no state of its own, and tapping a department emits
 * an AppRoute.CatalogFeed built from that department's name and slug. CatalogFeedScreen draws
 * everything from BuddyUiState: the header, subcategory chips, filter and sort chips, and then a
 * skeleton grid, an empty message or the product grid. Changes such as sort, filters, subcategory,
 * favourites and cart quantity leave only through the callbacks, and the screen redraws when new
 * state comes back. The only local state is whether the filter sheet is open and that sheet's
 * draft values, which take effect only when the apply button is tapped.
 */
package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.landetec.app.data.DepartmentDto
import ru.landetec.app.state.AppRoute
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.state.CatalogFilterState
import ru.landetec.app.ui.components.ProductCardSkeleton
import ru.landetec.app.ui.theme.LocalBuddyColors

/**
 * Holds no state. The search bar is a clickable row rather than a text field, so it only reports
 * the tap, and each department tile turns into a CatalogFeed route for the caller to navigate to.
 */
@Composable
fun CatalogRootScreen(
  departments: List<DepartmentDto>,
  onSearchClick: () -> Unit,
  onTileClick: (AppRoute) -> Unit,
) {
  val c = MaterialTheme.colorScheme
  // App-specific colours not found in the Material scheme, such as surfaceWell, textMuted and
  // hairline, come from the LocalBuddyColors composition local.
  val ext = LocalBuddyColors.current
  Column(
    Modifier
      .fillMaxSize()
      .background(c.background)
      .statusBarsPadding(),
  ) {
    Column(
      Modifier
        .fillMaxWidth()
        .background(c.surface)
        .padding(horizontal = 14.dp, vertical = 10.dp),
    ) {
      Text("Каталог LandeTec", color = c.onSurface, style = MaterialTheme.typography.headlineSmall)
      Spacer(Modifier.height(10.dp))
      // Modifier order matters here: clip comes before background so the fill is pill-shaped, and
      // clickable comes before padding so the whole 44 dp bar, padding included, reacts to taps.
      Row(
        Modifier
          .fillMaxWidth()
          .height(44.dp)
          .clip(CircleShape)
          .background(ext.surfaceWell)
          .clickable(onClick = onSearchClick)
          .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(Icons.Rounded.Search, null, modifier = Modifier.size(20.dp), tint = ext.textMuted)
        // This count is fixed text and is not computed from departments or from any product total.
        Text("Поиск среди 7 900+ товаров", color = ext.textMuted, fontSize = 15.sp)
      }
    }
    // A 1 dp hairline separates the fixed header from the scrolling list below it.
    Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))
    LazyColumn(
      Modifier.fillMaxSize(),
      contentPadding = PaddingValues(14.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // The department id is the item key, so it keeps row identity stable when the list changes.
      // LazyColumn rejects duplicate keys, so ids must be unique. A tap passes the department name
      // as the feed title and its slug as categorySlug.
      items(departments, key = { it.id }) { dept ->
        Row(
          Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.surface)
            .border(1.dp, ext.hairline, RoundedCornerShape(16.dp))
            .clickable { onTileClick(AppRoute.CatalogFeed(title = dept.name, categorySlug = dept.slug)) }
            .padding(14.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          // weight(1f) gives the text column all width left over after the arrow, so the arrow
          // stays at the right edge however long the name is.
          Column(Modifier.weight(1f)) {
            Text(dept.name, style = MaterialTheme.typography.titleMedium, fontSize = 16.sp)
            Text(
              "${dept.productCount} товаров",
              color = ext.textSecondary,
              fontSize = 12.5.sp,
              modifier = Modifier.padding(top = 2.dp),
            )
          }
          Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = ext.textMuted)
        }
      }
    }
  }
}

/**
 * Callback arguments follow fixed shapes: onSubcatClick gets (slug, name), onProductOpen gets
 * (slug, "catalog"), and onQuickAdd gets (product id, new quantity, "catalog").
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CatalogFeedScreen(
  state: BuddyUiState,
  route: AppRoute.CatalogFeed,
  onBack: () -> Unit,
  onSearchClick: () -> Unit,
  onSubcatClick: (String, String) -> Unit,
  onFilterChange: (CatalogFilterState) -> Unit,
  onProductOpen: (String, String) -> Unit,
  onQuickAdd: (Int, Int, String) -> Unit,
  onFavToggle: (Int) -> Unit,
) {
  val c = MaterialTheme.colorScheme
  val ext = LocalBuddyColors.current
  // This uses plain remember, not rememberSaveable, so an open filter sheet closes again if the
  // activity is recreated.
  var filterSheet by remember { mutableStateOf(false) }
  // Each pair holds the sort key written into CatalogFilterState.sort and its chip label. A chip
  // is selected only when its key equals the current sort, so a sort value outside this list
  // leaves no chip selected.
  val sortPresets = listOf(
    "popular" to "Популярные",
    "price_asc" to "Дешевле",
    "price_desc" to "Дороже",
    "discount" to "Скидки",
    "new" to "Новинки",
  )
  Column(Modifier.fillMaxSize().background(c.background).statusBarsPadding()) {
    Row(
      Modifier.fillMaxWidth().background(c.surface).padding(horizontal = 6.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад") }
      Column(Modifier.weight(1f)) {
        // The title falls back to the route title until a catalog is loaded, so the header is not
        // blank while loading.
        Text(
          state.catalog?.title ?: route.title,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
          style = MaterialTheme.typography.titleMedium.copy(fontSize = 16.sp, fontWeight = FontWeight.Bold),
        )
        state.catalog?.let { cat ->
          val sub = buildString {
            // The subtitle only appears once a catalog exists. For example, total 120 with
            // correctedQuery "диван" reads "120 товаров · ПВЗ 0 ₽ · → «диван»", and a null or
            // blank correctedQuery drops the last part.
            append("${cat.total} товаров · ПВЗ 0 ₽")
            if (!cat.correctedQuery.isNullOrBlank()) append(" · → «${cat.correctedQuery}»")
          }
          Text(sub, color = ext.textSecondary, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
      }
      IconButton(onClick = onSearchClick) { Icon(Icons.Rounded.Search, "Поиск") }
    }
    // The subcategory row is hidden both when no catalog is loaded and when it has no
    // subcategories.
    val subs = state.catalog?.subcategories.orEmpty()
    if (subs.isNotEmpty()) {
      Row(
        Modifier
          .fillMaxWidth()
          .horizontalScroll(rememberScrollState())
          .padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
      ) {
        // Selection follows activeCategorySlug from state, not the tap itself. The chip only
        // lights up once the caller updates state after onSubcatClick.
        subs.forEach { sub ->
          FilterChip(
            selected = sub.slug == state.activeCategorySlug,
            onClick = { onSubcatClick(sub.slug, sub.name) },
            label = { Text("${sub.name} (${sub.productCount})", fontSize = 12.5.sp) },
          )
        }
      }
    }
    Row(
      Modifier
        .fillMaxWidth()
        .horizontalScroll(rememberScrollState())
        .padding(horizontal = 12.dp, vertical = 6.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Number of active filters shown on the filter chip
      val activeFilters = listOfNotNull(
        state.catalogFilter.priceMin,
        state.catalogFilter.priceMax,
        state.catalogFilter.color,
        state.catalogFilter.material,
      ).size + (if (state.catalogFilter.kitsOnly) 1 else 0) + (if (state.catalogFilter.singleOnly) 1 else 0)
      // The count covers set price bounds, colour, material and the two checkboxes, but not sort.
      // For example, priceMin 1000, colour set and kitsOnly true shows "Фильтры (3)". Tapping only
      // opens the sheet.
      FilterChip(
        selected = activeFilters > 0,
        onClick = { filterSheet = true },
        label = {
          Text(
            if (activeFilters > 0) "Фильтры ($activeFilters)" else "Фильтры",
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
          )
        },
        leadingIcon = { Icon(Icons.Rounded.Settings, null, modifier = Modifier.size(16.dp)) },
      )
      // A sort chip copies the current filter with the new sort, so price, colour and other
      // filters are kept. Tapping the already selected chip sends the same value again.
      sortPresets.forEach { (value, label) ->
        FilterChip(
          selected = state.catalogFilter.sort == value,
          onClick = { onFilterChange(state.catalogFilter.copy(sort = value)) },
          label = { Text(label, fontSize = 13.sp) },
        )
      }
    }
    Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))
    // Skeletons show only on the first load. While reloading with a catalog already present, the
    // old items stay on screen instead.
    if (state.catalogLoading && state.catalog == null) {
      LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(10.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        // Six placeholder cells fill three rows of the two-column grid.
        items(6) { ProductCardSkeleton() }
      }
    } else {
      val items = state.catalog?.items.orEmpty()
      // The empty message also appears when loading has finished and the catalog is still null,
      // because items then falls back to an empty list.
      if (items.isEmpty()) {
        Box(Modifier.fillMaxSize().padding(28.dp), contentAlignment = Alignment.Center) {
          Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Ничего не нашлось", style = MaterialTheme.typography.titleLarge)
            Text(
              "Попробуйте сбросить фильтры или искать другим словом",
              modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
              color = ext.textSecondary,
              style = MaterialTheme.typography.bodyMedium,
            )
            // This resets every field to the CatalogFilterState defaults, sort included. The
            // sheet's reset button, by contrast, keeps the current sort.
            Button(onClick = { onFilterChange(CatalogFilterState()) }) { Text("Сбросить фильтры") }
          }
        }
      } else {
        LazyVerticalGrid(
          columns = GridCells.Fixed(2),
          modifier = Modifier.fillMaxSize(),
          contentPadding = PaddingValues(10.dp, 10.dp, 10.dp, 24.dp),
          verticalArrangement = Arrangement.spacedBy(18.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // The "cat_" prefix is part of each grid key, and the keys must stay unique across
          // items, just like the department ids.
          items(items, key = { "cat_${it.id}" }) { p ->
            Column(Modifier.clickable { onProductOpen(p.slug, "catalog") }) {
              // The 0.8 aspect ratio makes a 4:5 tile whose height follows the column width. Its
              // fill is only the id-based gradient, and no product image is drawn.
              Box(
                Modifier
                  .fillMaxWidth()
                  .aspectRatio(0.8f)
                  .clip(RoundedCornerShape(14.dp))
                  .background(BuddyGrad(p.id)),
              ) {
                // The badge only shows when badgeLabel is non-null, and it sits at the Box's
                // default top-start corner.
                p.badgeLabel?.let {
                  Text(
                    it,
                    modifier = Modifier
                      .padding(8.dp)
                      .clip(RoundedCornerShape(6.dp))
                      .background(Color(0xE6FFFFFF))
                      .padding(horizontal = 7.dp, vertical = 3.dp),
                    style = MaterialTheme.typography.labelSmall,
                  )
                }
                // favIds.contains decides the icon, its description, the tint and the background
                // together, so all four switch at once. The heart's own clickable handles the tap,
                // so tapping it toggles the favourite instead of opening the product.
                Icon(
                  if (state.favIds.contains(p.id)) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                  if (state.favIds.contains(p.id)) "Убрать из избранного" else "В избранное",
                  tint = if (state.favIds.contains(p.id)) Color(0xFFEF4444) else Color.White,
                  modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(26.dp)
                    .clip(CircleShape)
                    .background(if (state.favIds.contains(p.id)) Color.White else Color(0x40151A22))
                    .clickable { onFavToggle(p.id) }
                    .padding(4.dp),
                )
                // The new quantity is the current cart quantity plus one, so every tap adds one
                // unit. An item not yet in the cart has no entry in cartQtyMap, so it goes from 0
                // to 1.
                Box(
                  Modifier
                    .align(Alignment.BottomEnd)
                    .padding(7.dp)
                    .size(32.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.92f))
                    .clickable { onQuickAdd(p.id, (state.cartQtyMap[p.id] ?: 0) + 1, "catalog") },
                  contentAlignment = Alignment.Center,
                ) {
                  Icon(Icons.Rounded.Add, "В корзину", modifier = Modifier.size(18.dp))
                }
              }
              // supplierLabel is preferred over trademark. If both are blank, the line stays empty
              // but still takes up its height.
              Text(
                p.supplierLabel.ifBlank { p.trademark },
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.primary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(top = 8.dp),
              )
              // Titles are cut to two lines with an ellipsis, which keeps card heights in a row
              // close.
              Text(
                p.title,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.5.sp),
              )
              Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                // The rating and review count are shown as-is, with no formatting or rounding.
                Text("★ ${p.ratingAvg}", style = MaterialTheme.typography.labelSmall, color = Color(0xFFF59E0B))
                Text(
                  " ${p.reviewCount}",
                  style = MaterialTheme.typography.labelSmall,
                  color = LocalBuddyColors.current.textSecondary,
                )
                // A Spacer with 2 dp padding on every side adds about 4 dp of horizontal gap
                // before the fixed "Сегодня" label.
                Spacer(Modifier.padding(2.dp))
                // This label is constant text and is not derived from the product.
                Text("Сегодня", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.tertiary)
              }
              Row(verticalAlignment = Alignment.Bottom) {
                Text("${p.priceRub} ₽", fontWeight = FontWeight.Bold, fontSize = 15.sp)
                // The crossed-out old price is drawn only when oldPriceRub is non-null, next to
                // the current price and aligned to the bottom.
                if (p.oldPriceRub != null) {
                  Text(
                    " ${p.oldPriceRub} ₽",
                    color = LocalBuddyColors.current.textSecondary,
                    fontSize = 11.sp,
                    textDecoration = androidx.compose.ui.text.style.TextDecoration.LineThrough,
                  )
                }
              }
            }
          }
        }
      }
    }
  }
  // The sheet and its drafts exist only while filterSheet is true. Each time it opens, the
  // remembered drafts start again from the applied filter, and closing it discards unsaved edits.
  if (filterSheet) {
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // A null bound becomes an empty field, and any number becomes its decimal text.
    var priceMin by remember { mutableStateOf(state.catalogFilter.priceMin?.toString() ?: "") }
    var priceMax by remember { mutableStateOf(state.catalogFilter.priceMax?.toString() ?: "") }
    var kitsOnly by remember { mutableStateOf(state.catalogFilter.kitsOnly) }
    var singleOnly by remember { mutableStateOf(state.catalogFilter.singleOnly) }
    var color by remember { mutableStateOf(state.catalogFilter.color) }
    var material by remember { mutableStateOf(state.catalogFilter.material) }
    // Swiping down or tapping outside only closes the sheet, and no draft values are applied.
    ModalBottomSheet(
      onDismissRequest = { filterSheet = false },
      sheetState = sheetState,
      shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
      containerColor = c.surface,
    ) {
      Column(
        Modifier
          .fillMaxWidth()
          .navigationBarsPadding()
          .padding(horizontal = 16.dp)
          .padding(bottom = 20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
      ) {
        Text("Фильтры", style = MaterialTheme.typography.headlineSmall)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          OutlinedTextField(
            value = priceMin,
            onValueChange = { priceMin = it.filter(Char::isDigit) },
            label = { Text("Цена от") },
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
          )
          OutlinedTextField(
            value = priceMax,
            onValueChange = { priceMax = it.filter(Char::isDigit) },
            label = { Text("до") },
            modifier = Modifier.weight(1f),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
          )
        }
        // The whole row toggles the checkbox, not just the box itself. Nothing here stops both
        // this flag and singleOnly from being true at the same time.
        Row(
          Modifier.clickable { kitsOnly = !kitsOnly },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Checkbox(checked = kitsOnly, onCheckedChange = { kitsOnly = it })
          Text("Только комплекты (от 2 шт.)", style = MaterialTheme.typography.bodyLarge)
        }
        Row(
          Modifier.clickable { singleOnly = !singleOnly },
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Checkbox(checked = singleOnly, onCheckedChange = { singleOnly = it })
          Text("Только поштучно", style = MaterialTheme.typography.bodyLarge)
        }
        // The colour section appears only when the loaded catalog has at least one colour.
        state.catalog?.colors?.takeIf { it.isNotEmpty() }?.let { colorsList ->
          Text("Цвет", style = MaterialTheme.typography.titleMedium)
          Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            // Only the first 12 options get chips. Tapping the selected chip clears the colour to
            // null, and tapping another replaces it, so at most one colour is chosen.
            colorsList.take(12).forEach { o ->
              FilterChip(
                selected = color == o.value,
                onClick = { color = if (color == o.value) null else o.value },
                label = { Text("${o.value} (${o.count})", fontSize = 12.5.sp) },
              )
            }
          }
        }
        // The material section follows the same rules as colour: it is hidden when the list is
        // empty, limited to 12 chips, and allows one choice that can be toggled off.
        state.catalog?.materials?.takeIf { it.isNotEmpty() }?.let { materialsList ->
          Text("Материал", style = MaterialTheme.typography.titleMedium)
          Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(7.dp)) {
            materialsList.take(12).forEach { o ->
              FilterChip(
                selected = material == o.value,
                onClick = { material = if (material == o.value) null else o.value },
                label = { Text("${o.value} (${o.count})", fontSize = 12.5.sp) },
              )
            }
          }
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          // Every filter is reset to its default except the sort order, and the sheet is closed in
          // the same tap.
          OutlinedButton(
            onClick = {
              filterSheet = false
              onFilterChange(CatalogFilterState(sort = state.catalogFilter.sort))
            },
            modifier = Modifier.weight(1f).height(48.dp),
          ) { Text("Сбросить") }
          // Only the sheet's fields are copied over the applied filter, so sort is kept.
          // toIntOrNull turns an empty field, or one too long to fit an Int such as "99999999999",
          // into null, which means no bound.
          Button(
            onClick = {
              filterSheet = false
              onFilterChange(
                state.catalogFilter.copy(
                  priceMin = priceMin.toIntOrNull(),
                  priceMax = priceMax.toIntOrNull(),
                  kitsOnly = kitsOnly,
                  singleOnly = singleOnly,
                  color = color,
                  material = material,
                ),
              )
            },
            modifier = Modifier.weight(1.5f).height(48.dp),
          ) { Text("Показать результаты") }
        }
      }
    }
  }
}

// Placeholder gradient for a product tile: the id picks one of five soft palettes, so a product
// always gets the same colours.
private fun BuddyGrad(id: Int): Brush {
  val palettes = listOf(
    Color(0xFFFFF1EA) to Color(0xFFF6C4A8),
    Color(0xFFE8F4FF) to Color(0xFFB6D8F2),
    Color(0xFFE8F8EE) to Color(0xFFB5E3C6),
    Color(0xFFFEF3E2) to Color(0xFFF5D49A),
    Color(0xFFFFE9EE) to Color(0xFFF5B8C6),
  )
  // mod always returns a value from 0 to 4 here, even for negative ids. For example, (-3).mod(5)
  // is 2, while -3 % 5 would be -3 and fail as a list index.
  val (from, to) = palettes[id.mod(palettes.size)]
  // With default start and end points, the gradient runs diagonally from the tile's top-left
  // corner to its bottom-right corner.
  return Brush.linearGradient(listOf(from, to))
}
