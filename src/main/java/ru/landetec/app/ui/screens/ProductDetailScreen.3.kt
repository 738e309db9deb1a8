package ru.landetec.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.state.BuddyUiState
import ru.landetec.app.ui.theme.BuddyExtendedColors

// Scaffold body of the product detail screen: a full-size lazy list whose bottom
// padding leaves 20dp of room above the scaffold's bottom inset.
@Composable
private fun productDetailScreenLambda6(
  ext: BuddyExtendedColors,
  pagerState: PagerState,
  gallery: List<String>,
  detail: ProductDetailDto,
  onBack: () -> Unit,
  onToggleFav: (Int) -> Unit,
  isFav: Boolean,
  cs: ColorScheme,
  scope: CoroutineScope,
  state: BuddyUiState,
  onOpenProduct: (Int, String) -> Unit,
  onSetCartQty: (Int, Int, Int) -> Unit,
  innerPadding: PaddingValues,
) {
  LazyColumn(
    Modifier.fillMaxSize(),
    contentPadding = PaddingValues(bottom = innerPadding.calculateBottomPadding() + 20.dp),
  ) {
    productDetailScreenLambda6Lazy(gallery, detail, ext, pagerState, onBack, onToggleFav, isFav, cs, scope, state, onOpenProduct, onSetCartQty)
  }
}

// Items of the product detail list: the gallery, the thumbnail strip, the info
// block and the similar and complementary product sections.
private fun LazyListScope.productDetailScreenLambda6Lazy(
  gallery: List<String>,
  detail: ProductDetailDto,
  ext: BuddyExtendedColors,
  pagerState: PagerState,
  onBack: () -> Unit,
  onToggleFav: (Int) -> Unit,
  isFav: Boolean,
  cs: ColorScheme,
  scope: CoroutineScope,
  state: BuddyUiState,
  onOpenProduct: (Int, String) -> Unit,
  onSetCartQty: (Int, Int, Int) -> Unit,
) {
  // Fixed keys keep each item's identity when the conditional sections appear or disappear, and
  // they must stay unique within this list.
  item(key = "gallery") { productDetailScreenLambda6Gallery(ext, pagerState, gallery, detail, onBack, onToggleFav, isFav) }
  // The strip appears only with two or more images; an empty or single-image gallery has nothing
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
            // When normalizeMinioUrl returns null, the raw gallery entry is shown unchanged rather
            // than dropping the thumbnail.
            val u = normalizeMinioUrl(gallery[idx]) ?: gallery[idx]
            BuddyProductImage(u, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
          }
        }
      }
    }
  }
  item(key = "info") { productDetailScreenLambda6Info(detail, cs, ext) }
  // A section and its header are left out entirely when it has no products.
  if (detail.similar.isNotEmpty()) {
    item(key = "similar") {
      Column(Modifier.padding(start = 14.dp, top = 18.dp, end = 14.dp)) {
        SectionHeaderRow("Похожие товары", "Векторные рекомендации RecSys · 149-ФЗ")
        Spacer(Modifier.height(10.dp))
        HorizontalProductStrip(detail.similar, state.cartQtyMap, state.favIds, onOpenProduct, onSetCartQty, onToggleFav)
      }
    }
  }
  // Same rule as the similar section: no header without products.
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
