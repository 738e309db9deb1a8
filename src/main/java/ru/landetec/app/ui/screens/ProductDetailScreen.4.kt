package ru.landetec.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import ru.landetec.app.data.GalleryItemDto
import ru.landetec.app.data.ProductDetailDto
import ru.landetec.app.ui.theme.BuddyExtendedColors
import ru.landetec.app.ui.theme.bounceClick

/**
 * Header for the product page: a 0.8 width-to-height gallery, so a 400dp-wide screen gives a
 * 500dp-tall box. Box draws children in order, so the top bar and badges sit over the pager.
 */
@Composable
private fun productDetailItem(ext: BuddyExtendedColors, pagerState: PagerState, gallery: List<GalleryItemDto>, detail: ProductDetailDto, onBack: () -> Unit, onToggleFav: (Long) -> Unit, isFav: Boolean, itemScope: LazyItemScope) {
    // ── Gallery (0.8 aspect ratio, swipeable pager) ───────────────────────
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(0.8f)
            .background(ext.surfaceWell)
    ) {
        // The page count lives in pagerState, not in gallery. getOrNull keeps a page index beyond
        // the list, or an empty gallery, from throwing.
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
                // Icon and tint both follow isFav only. The click just reports detail.id, so the
                // icon changes only when the caller passes a new isFav.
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
            // Discounts under 5% get no badge: 3 is hidden, 5 shows "−5%".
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
            // A single-item product (kitQty 1 or less) shows no kit badge.
            if (detail.kitQty > 1) {
                // Only the amber fill changes with the dark theme; the text colour stays fixed.
                Box(
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(
                            androidx.compose.ui.graphics.Color(
                                if (ext.isDark) 0xFFE59819L else 0xFFF59E0BL
                            )
                        )
                        .padding(horizontal = 9.dp, vertical = 4.dp)
                ) {
                    // The non-breaking space keeps the count and its unit on one line.
                    Text("Комплект ${detail.kitQty}\u00A0шт.",
                        color = androidx.compose.ui.graphics.Color(0xFF1A1305),
                        fontSize = 12.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // Gallery counter badge (bottom right)
        if (gallery.size > 1) {
            // The first padding offsets the badge from the corner; the padding after clip is
            // inside the pill.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(12.dp)
                    .clip(CircleShape)
                    .background(Color(0xAA11151F))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                // currentPage is zero-based, so page 0 of 3 reads "1 / 3".
                Text(
                    "${pagerState.currentPage + 1} / ${gallery.size}",
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}
