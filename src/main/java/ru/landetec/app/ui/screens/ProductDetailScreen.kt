/*
 * Renders the product screen from the shared UI state as one of three views: a loading spinner, an
 * error view with a retry button, or a scaffold that has a price and cart bar pinned under a lazy
 * list. The list holds a swipeable gallery, a thumbnail strip, the price, trust and attribute
 * blocks, and strips of similar and complementary products. One pager state is created at the top
 * and read by the gallery pager, the thumbnail highlight and the page counter, and thumbnail taps
 * move it through a remembered coroutine scope. Cart quantities, favorites and the product all
 * come from the passed state, and every change leaves through the callbacks, with cart changes
 * tagged by a source string. Helpers at the end normalize image addresses and draw section headers
 * and product strips.
 */
package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.CreditCard
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.LocalShipping
import androidx.compose.material.icons.rounded.Shield
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.landetec.app.data.GalleryItemDto
import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.components.CartActionControl
import ru.landetec.app.ui.components.ProductCard
import ru.landetec.app.ui.theme.BuddyExtendedColors
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick
import ru.landetec.app.ui.theme.starAmber

/**
 * Picks its view from pdpLoading and pdp. Loading with no product shows the spinner, and no
 * product without loading shows the error view. A product that is present is rendered even while
 * pdpLoading is true, so the current product stays on screen during a reload.
 */
@Composable
fun ProductDetailScreen(
    state: BuddyUiState,
    onBack: () -> Unit,
    onOpenRecommendation: (String, String) -> Unit,
    onQuickAdd: (Int, Int, String) -> Unit,
    onFavToggle: (Int) -> Unit,
    onOpenCartTab: () -> Unit,
    onLoadPdp: () -> Unit,
) {
    // The theme colors and the extended colors are read once here and passed down as parameters.
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // Thumbnail taps run in a click handler, outside composition, so they need this scope to
    // launch the pager scroll. The scope stays the same across recompositions.
    val scope = rememberCoroutineScope()
    val detail = state.pdp

    // For example, pdpLoading = true with pdp = null shows only the spinner. The early return
    // keeps the code below from using a null detail.
    if (state.pdpLoading && detail == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cs.background),
            contentAlignment = Alignment.Center,
        ) { CircularProgressIndicator(strokeWidth = 3.dp) }
        return
    }

    // This is reached when loading has finished without a product. It shows pdpError, or the
    // fallback text when there is no error message.
    if (detail == null) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(cs.background)
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = state.pdpError ?: "Товар не найден", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(12.dp))
                // The retry button only calls onLoadPdp. The screen changes when the state that
                // comes back has pdp or pdpLoading set.
                Button(onClick = onLoadPdp) { Text("Повторить") }
            }
        }
        return
    }

    // The store's quantity: loadPdp sets it from the product, and local changes follow.
    val cartQty = state.cartQtyMap[detail.id] ?: 0
    // Whether the product is a favorite is read from favIds on each recomposition, so the heart
    // changes only after the toggle callback updates the state.
    val isFav = detail.id in state.favIds
    val gallery = detail.gallery
    // The page count is coerced to at least 1, so an empty gallery still gets one page. The
    // gallery uses getOrNull for that page, so a missing image does not throw.
    val pagerState = rememberPagerState(pageCount = { gallery.size.coerceAtLeast(1) })

    // The bottom bar's height goes into the scaffold's inner padding. ProductDetailContent adds
    // that padding below the list, so the last sections can scroll clear of the bar.
    Scaffold(
        bottomBar = {
            ProductDetailBottomBar(cs, ext, cartQty, onQuickAdd, detail, onOpenCartTab)
        },
        containerColor = cs.background,
    ) { padding ->
        ProductDetailContent(
            ext,
            pagerState,
            gallery,
            detail,
            onBack,
            onFavToggle,
            isFav,
            cs,
            scope,
            state,
            onOpenRecommendation,
            onQuickAdd,
            padding,
        )
    }
}

/**
 * A fixed bar with the current price, a free-delivery line, the cart quantity control and, once
 * the product is in the cart, a button that opens the cart tab. It reads cartQty from the caller
 * and reports every quantity change through onSetCartQty with the "pdp" tag and the product id.
 */
@Composable
fun ProductDetailBottomBar(
  cs: ColorScheme,
  ext: BuddyExtendedColors,
  cartQty: Int,
  onSetCartQty: (Int, Int, String) -> Unit,
  detail: ProductDetailDto,
  onOpenCartTab: () -> Unit,
) {
  Column(
    Modifier
      .fillMaxWidth()
      .background(cs.surface),
  ) {
    // A thin hairline separates the bar from the scrolling content above it.
    HorizontalDivider(thickness = 0.75.dp, color = ext.hairline)
    Row(
      Modifier
        .fillMaxWidth()
        .navigationBarsPadding()
        .padding(horizontal = 14.dp, vertical = 10.dp),
      horizontalArrangement = Arrangement.spacedBy(12.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // The weights 0.9 and 1.3 split the width that is left after the unweighted cart button is
      // measured. The price column and the cart control therefore shrink together when that button
      // appears.
      Column(Modifier.weight(0.9f)) {
        Text(
          formatRub(detail.priceRub),
          color = if (detail.discountPct >= 5) ext.salePrice else cs.onSurface,
          style = MaterialTheme.typography.titleLarge.copy(
            fontSize = 20.sp,
            fontWeight = FontWeight.ExtraBold,
          ),
        )
        Text(
          "Доставка в ПВЗ · 0\u00A0₽",
          color = ext.deliveryGreen,
          style = MaterialTheme.typography.labelMedium,
        )
      }
      // Quantity changes from this screen are reported with the "pdp" source tag.
      val onCart = remember(onSetCartQty, detail) {
        { n: Int -> onSetCartQty(detail.id, n, "pdp") }
      }
      CartActionControl(
        qty = cartQty,
        onSetQty = onCart,
        modifier = Modifier.weight(1.3f),
        height = 46,
      )
      // The cart button is shown only when the quantity is above zero. It opens the cart tab and
      // does not change the quantity.
      if (cartQty > 0) {
        Box(
          Modifier
            .height(46.dp)
            .clip(RoundedCornerShape(11.dp))
            .background(cs.primary)
            .bounceClick(onClick = onOpenCartTab)
            .padding(horizontal = 14.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text("\u041A \u043E\u043F\u043B\u0430\u0442\u0435", color = cs.onPrimary, style = MaterialTheme.typography.labelLarge)
        }
      }
    }
  }
}

// Scaffold body of the product detail screen: a full-size lazy list whose bottom
// padding leaves 20dp of room above the scaffold's bottom inset.
@Composable
private fun ProductDetailContent(
  ext: BuddyExtendedColors,
  pagerState: PagerState,
  gallery: List<GalleryItemDto>,
  detail: ProductDetailDto,
  onBack: () -> Unit,
  onToggleFav: (Int) -> Unit,
  isFav: Boolean,
  cs: ColorScheme,
  scope: CoroutineScope,
  state: BuddyUiState,
  onOpenProduct: (String, String) -> Unit,
  onSetCartQty: (Int, Int, String) -> Unit,
  innerPadding: PaddingValues,
) {
  LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(bottom = innerPadding.calculateBottomPadding() + 20.dp),
  ) {
    productDetailItems(gallery, detail, ext, pagerState, onBack, onToggleFav, isFav, cs, scope, state, onOpenProduct, onSetCartQty)
  }
}

// Items of the product detail list: the gallery, the thumbnail strip, the info
// block and the similar and complementary product sections.
private fun LazyListScope.productDetailItems(
  gallery: List<GalleryItemDto>,
  detail: ProductDetailDto,
  ext: BuddyExtendedColors,
  pagerState: PagerState,
  onBack: () -> Unit,
  onToggleFav: (Int) -> Unit,
  isFav: Boolean,
  cs: ColorScheme,
  scope: CoroutineScope,
  state: BuddyUiState,
  onOpenProduct: (String, String) -> Unit,
  onSetCartQty: (Int, Int, String) -> Unit,
) {
  item(key = "gallery") { ProductDetailGallery(ext, pagerState, gallery, detail, onBack, onToggleFav, isFav, this) }
  // The thumbnail strip appears only for two or more images. With a single image there is nothing
  // to switch between.
  if (gallery.size > 1) {
    item(key = "thumbs") {
      LazyRow(contentPadding = PaddingValues(horizontal = 14.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(gallery.size) { idx ->
          val sel = pagerState.currentPage == idx
          val shape = RoundedCornerShape(10.dp)
          Box(
            Modifier.size(64.dp).clip(shape)
              .border(if (sel) 2.dp else 1.dp, if (sel) cs.primary else cs.outlineVariant, shape)
              .clickable { scope.launch { pagerState.scrollToPage(idx) } },
            contentAlignment = Alignment.Center,
          ) {
            // The raw thumb is kept when normalization returns null, and BuddyProductImage
            // normalizes the address again before loading.
            val u = normalizeMinioUrl(gallery[idx].thumb) ?: gallery[idx].thumb
            BuddyProductImage(u, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
          }
        }
      }
    }
  }
  item(key = "info") { ProductDetailInfo(detail, cs, ext) }
  if (detail.similar.isNotEmpty()) {
    item(key = "similar") {
      // The similar and complementary sections use the same layout. Only their top spacing and the
      // subtitle differ.
      Column(Modifier.padding(start = 14.dp, top = 18.dp, end = 14.dp)) {
        SectionHeaderRow("Похожие товары", "Векторные рекомендации RecSys · 149-ФЗ")
        Spacer(Modifier.height(10.dp))
        // Both strips read cartQtyMap and favIds from the shared state, so the quantities and
        // hearts on these cards match those shown elsewhere in the app.
        HorizontalProductStrip(detail.similar, state.cartQtyMap, state.favIds, onOpenProduct, onSetCartQty, onToggleFav)
      }
    }
  }
  if (detail.complementary.isNotEmpty()) {
    item(key = "comp") {
      Column(Modifier.padding(start = 14.dp, top = 20.dp, end = 14.dp)) {
        SectionHeaderRow("С этим товаром смотрят")
        Spacer(Modifier.height(10.dp))
        HorizontalProductStrip(detail.complementary, state.cartQtyMap, state.favIds, onOpenProduct, onSetCartQty, onToggleFav)
      }
    }
  }
}

/**
 * A full-width box with a 0.8 aspect ratio that holds the swipeable pager. On top of the pager sit
 * back and favorite buttons, discount and kit badges at the bottom left, and a page counter at the
 * bottom right once there are two or more images. Every overlay reads the same pagerState and
 * product, and the buttons only forward taps to onBack and onToggleFav.
 */
@Composable
private fun ProductDetailGallery(ext: BuddyExtendedColors, pagerState: PagerState, gallery: List<GalleryItemDto>, detail: ProductDetailDto, onBack: () -> Unit, onToggleFav: (Int) -> Unit, isFav: Boolean, itemScope: LazyItemScope) {
    // ── Gallery (0.8 aspect ratio, swipeable pager) ───────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.8f)
            .background(ext.surfaceWell)
    ) {
        // This pager shares its pagerState with the thumbnail strip and the counter badge, so a
        // swipe here updates both of them.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize()
        ) { page ->
            AsyncImage(
                model = gallery.getOrNull(page)?.card ?: "",
                contentDescription = detail.title,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
        // Top bar (back + fav)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Glass back button
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(0xD9FFFFFF))
                    .bounceClick(onClick = onBack),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "Назад",
                    tint = Color(0xFF11151F))
            }
            // Glass fav button
            Box(
                Modifier
                    .size(42.dp)
                    .clip(CircleShape)
                    .background(Color(0xD9FFFFFF))
                    .bounceClick(feedback = true, onClick = { onToggleFav(detail.id) }),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (isFav) Icons.Rounded.Favorite
                    else Icons.Outlined.FavoriteBorder,
                    "Избранное",
                    tint = if (isFav) ext.salePrice else Color(0xFF11151F)
                )
            }
        }
        // Discount badge + kit qty badge — pinned bottom left
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The discount badge uses the same 5% threshold as the price color. For example,
            // discountPct 15 shows "−15%", and 3 shows no badge.
            if (detail.discountPct >= 5) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(ext.salePrice)
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                ) {
                    Text("−${detail.discountPct}%",
                        color = Color.White,
                        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            // The kit badge appears only for kits of more than one piece. Its background color
            // switches on ext.isDark, while its text color stays fixed.
            if (detail.kitQty > 1) {
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            Color(
                                if (ext.isDark) 0xFFE59819L else 0xFFF59E0BL
                            )
                        )
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                ) {
                    // The non-breaking space keeps the count and the unit on one line. For
                    // example, kitQty 3 reads as "Комплект 3 шт.".
                    Text("Комплект ${detail.kitQty}\u00A0шт.",
                        color = Color(0xFF1A1305),
                        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // Gallery counter badge (bottom right)
        if (gallery.size > 1) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .clip(CircleShape)
                    .background(Color(0xAA11151F))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // The counter converts the zero-based page index to one-based. For example, index
                // 2 of a 5-image gallery shows "3 / 5".
                Text(
                    "${pagerState.currentPage + 1} / ${gallery.size}",
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

// One item of the product screen: the article line, the title, the price block, the trust rows,
// the description and the attribute table.
@Composable
private fun LazyItemScope.ProductDetailInfo(
    detail: ProductDetailDto,
    cs: ColorScheme,
    ext: BuddyExtendedColors,
) {
    Column(Modifier.padding(horizontal = 14.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Артикул: ${detail.sku}", color = ext.textMuted, style = MaterialTheme.typography.bodySmall)
            // The star and the rating appear only when there is at least one review, so a product
            // with zero reviews does not show an empty rating.
            if (detail.reviewCount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                    Icon(Icons.Rounded.Star, null, Modifier.size(14.dp), tint = starAmber)
                    Text("${detail.ratingAvg} (${detail.reviewCount})", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(detail.title, color = cs.onSurface, style = MaterialTheme.typography.headlineSmall.copy(fontSize = 20.sp, lineHeight = 25.sp))
        Spacer(Modifier.height(12.dp))

        // Price block
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(ext.surfaceWell)
                .padding(14.dp),
        ) {
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    formatRub(detail.priceRub),
                    color = if (detail.discountPct >= 5) ext.salePrice else cs.onSurface,
                    style = MaterialTheme.typography.headlineMedium.copy(fontSize = 27.sp),
                )
                // The struck-through old price is shown only when it exists and is higher than the
                // current price. An old price equal to or lower than the current one is hidden.
                if (detail.oldPriceRub != null && detail.oldPriceRub > detail.priceRub) {
                    Text(
                        formatRub(detail.oldPriceRub),
                        color = ext.textMuted,
                        style = MaterialTheme.typography.bodyLarge.copy(textDecoration = TextDecoration.LineThrough, fontFeatureSettings = "tnum"),
                    )
                }
            }
            // kitQty > 1 here also rules out a division by zero in the per-piece price. For
            // example, a price of 1200 for a kit of 4 shows about 300 per piece.
            if (detail.kitQty > 1) {
                Text(
                    "Комплект ${detail.kitQty}\u00a0шт. (~${formatRub(detail.priceRub / detail.kitQty)} / шт.) + скидка 3% в корзине",
                    color = cs.primary,
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
        Spacer(Modifier.height(12.dp))

        // Trust rows
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            TrustRow(Icons.Rounded.LocalShipping, "Бесплатная доставка в ПВЗ", "Доставим бесплатно в удобный пункт выдачи по всей РФ (2–7 дней)")
            // Only the title of the second row comes from the product (sellerBadge). The texts of
            // the other rows are fixed.
            TrustRow(Icons.Rounded.Storefront, detail.sellerBadge, "Проверенный ассортимент маркетплейса LandeTec")
            TrustRow(Icons.Rounded.Shield, "Гарантия и возврат 7 дней", "Официальный чек (54-ФЗ) и бумажная памятка в посылке")
            TrustRow(Icons.Rounded.CreditCard, "Карты МИР / Visa / MC, СБП, SberPay", "Промокод WELCOME10 даёт −10% на первый заказ")
        }

        // Description
        if (detail.description.isNotBlank()) {
            Spacer(Modifier.height(18.dp))
            Text("Описание", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(6.dp))
            Text(detail.description, color = cs.onSurface.copy(alpha = 0.88f), style = MaterialTheme.typography.bodyLarge)
        }
        // Attributes
        if (detail.attributes.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            Text("Характеристики", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // Each attribute is a row with two columns of equal weight and a 12dp gap between
            // them, so long names and values wrap within their own half. A hairline follows every
            // row, including the last one.
            detail.attributes.forEach { a ->
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 7.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(a.name, color = ext.textSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.weight(1f))
                    Spacer(Modifier.width(12.dp))
                    Text(a.value, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold), modifier = Modifier.weight(1f))
                }
                Box(Modifier.fillMaxWidth().height(1.dp).background(ext.hairline))
            }
        }
    }
}

// Trust-indicator row with an icon, a title and a subtitle.
@Composable
private fun TrustRow(icon: ImageVector, title: String, subtitle: String) {
    val ext = LocalBuddyColors.current
    val cs = MaterialTheme.colorScheme
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(ext.surfaceWell)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, tint = cs.primary, modifier = Modifier.size(20.dp))
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, fontSize = 14.sp))
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = ext.textSecondary, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Адрес картинки из хранилища → загружаемый http(s)-URL: пустой или null даёт null, пробелы по
 * краям срезаются, а протокол-относительный «//host/…» получает «https:». Остальное не меняется.
 */
fun normalizeMinioUrl(url: String?): String? {
    val u = url?.trim().orEmpty()
    if (u.isEmpty()) return null
    // Only a leading double slash counts. A path that starts with a single slash, or a value that
    // already has a scheme, is returned unchanged after trimming.
    return if (u.startsWith("//")) "https:$u" else u
}

/** Фото товара (coil3) по нормализованному адресу; пока оно грузится или без адреса — плашка surfaceWell. */
@Composable
fun BuddyProductImage(url: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // The surfaceWell background is drawn behind the image area. It stays visible while the image
    // loads or when the address normalizes to null.
    AsyncImage(
        model = normalizeMinioUrl(url),
        contentDescription = null,
        modifier = modifier.background(LocalBuddyColors.current.surfaceWell),
        contentScale = contentScale,
    )
}

/** Заголовок секции и необязательная подпись под ним. */
@Composable
fun SectionHeaderRow(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth()) {
        Text(title, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.titleLarge)
        // A blank subtitle is treated like a missing one. Inside the branch the compiler narrows
        // subtitle to a non-null String.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = LocalBuddyColors.current.textSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 2.dp))
        }
    }
}

/**
 * Горизонтальная лента карточек шириной 156dp. Открытие и корзина помечаются recSource карточки,
 * а без него — "pdp_reco".
 */
@Composable
fun HorizontalProductStrip(
    items: List<ProductCardDto>,
    cartQtyMap: Map<Int, Int>,
    favIds: Set<Int>,
    onOpenProduct: (String, String) -> Unit,
    onSetCartQty: (Int, Int, String) -> Unit,
    onToggleFav: (Int) -> Unit,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        items(items) { p ->
            val src = p.recSource.ifBlank { "pdp_reco" }
            ProductCard(
                item = p,
                cartQty = cartQtyMap[p.id] ?: 0,
                isFav = p.id in favIds,
                onOpen = { onOpenProduct(p.slug, src) },
                onSetQty = { qty -> onSetCartQty(p.id, qty, src) },
                onToggleFav = { onToggleFav(p.id) },
                modifier = Modifier.width(156.dp),
            )
        }
    }
}
