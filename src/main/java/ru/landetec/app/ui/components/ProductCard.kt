/*
 * Draws one product tile and its loading placeholder. The tile shows a photo area, a kit badge, a
 * favourite toggle, page dots, a price row, a two-line title, a rating or delivery line with the
 * supplier, and a cart control. The caller owns all product state: cartQty and isFav come in, and
 * taps go back out through onSetQty, onToggleFav and onOpen. The only state kept here is the
 * pager's current page, which drives the dots and the optional onPhotoSwiped callback.
 * CartActionControl switches between an add button and a stepper as the quantity crosses zero.
 * ProductCardSkeleton repeats the tile's proportions with shimmer blocks.
 */
package ru.landetec.app.ui.components

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.theme.BuddyMotion
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick
import ru.landetec.app.ui.theme.rememberShimmerBrush
import ru.landetec.app.ui.theme.starAmber

/**
 * Stateless apart from the pager: every visual choice comes from item, cartQty and isFav. A change
 * shows only after the caller recomposes with new values.
 */
@Composable
fun ProductCard(
    item: ProductCardDto,
    cartQty: Int,
    isFav: Boolean,
    onOpen: () -> Unit,
    onSetQty: (Int) -> Unit,
    onToggleFav: () -> Unit,
    modifier: Modifier = Modifier,
    /** Вызывается при смене фото в карусели (кроме первого показа). */
    onPhotoSwiped: ((Int) -> Unit)? = null,
) {
    val ext = LocalBuddyColors.current
    val cs = MaterialTheme.colorScheme
    val haptics = LocalHapticFeedback.current
    // Clip and border use the same shape instance, so the outline follows the clipped corners
    // exactly.
    val mediaShape = RoundedCornerShape(14.dp)
    // With two or more gallery thumbs, at most the first four are used; otherwise a one-element
    // list holding imageUrl is used. For example, six thumbs give four pages, while a single thumb
    // is ignored in favour of imageUrl. Either way the list is never empty, so photos[0] below is
    // always valid.
    val photos = if (item.galleryThumbs.size > 1) item.galleryThumbs.take(4) else listOf(item.imageUrl)
    // The page count is a lambda over photos, so it reads the size computed in the current
    // composition.
    val pagerState = rememberPagerState(pageCount = { photos.size })
    // Keyed on pagerState and item.id, so collection restarts when the tile is reused for another
    // product. Nothing is collected for single-photo items or when no callback is passed.
    LaunchedEffect(pagerState, item.id) {
        if (photos.size > 1 && onPhotoSwiped != null) {
            // The first emission is the page the pager starts on, and drop(1) discards it, so the
            // callback fires only on actual page changes. For example, starting on page 0 emits 0,
            // which is dropped; swiping to page 2 then calls onPhotoSwiped(2).
            // distinctUntilChanged stops repeated reads of the same page from firing twice.
            snapshotFlow { pagerState.currentPage }
                .distinctUntilChanged()
                .drop(1)
                .collect { onPhotoSwiped(it) }
        }
    }
    // The whole column opens the product. The favourite button and cart control have their own
    // click handlers, which take their own taps.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clickable { onOpen() },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── Фото-медиа 3:4 со скруглением и тонкой границей,
        //    бейдж комплекта и кнопка избранного поверх фото.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(mediaShape)
                .background(ext.surfaceWell)
                .border(1.dp, ext.photoOutline, mediaShape),
            contentAlignment = Alignment.TopStart,
        ) {
            // The pager exists only for multi-photo items. Each page image also carries an onOpen
            // click, so a tap on the photo opens the product just as the rest of the card does.
            if (photos.size > 1) {
                HorizontalPager(pagerState, Modifier.fillMaxSize()) { page ->
                    AsyncImage(
                        model = photos[page],
                        contentDescription = item.title,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .fillMaxSize()
                            .clickable { onOpen() },
                    )
                }
            } else {
                // The single-photo path has no click of its own, so a tap here reaches the
                // Column's clickable and opens the product.
                AsyncImage(
                    model = photos[0],
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // The kit badge appears only for a kitQty of two or more. It is placed at the
            // bottom-start of the photo, and its fill switches on ext.isDark.
            if (item.kitQty > 1) {
                Box(
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(7.dp)
                        .clip(RoundedCornerShape(7.dp))
                        .background(if (ext.isDark) Color(0xFFE59819) else Color(0xFFF59E0B))
                        .border(0.75.dp, Color(0x70FFFFFF), RoundedCornerShape(7.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                ) {
                    // The non-breaking space keeps the number and the unit together on the one
                    // allowed line.
                    Text(
                        text = "Комплект ${item.kitQty}\u00A0шт.",
                        color = Color(0xFF1A1305),
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                        maxLines = 1,
                    )
                }
            }
            // Кнопка избранного на полупрозрачной круглой плашке;
            // сердце пружинно увеличивается, пока товар в избранном.
            val heartScale by animateFloatAsState(
                targetValue = if (isFav) 1.14f else 1f,
                animationSpec = BuddyMotion.heartPopSpring,
                label = "fav_scale",
            )
            // Circular 36dp button at the top-end of the photo. A tap first plays a haptic tick,
            // then calls onToggleFav. heartScale springs toward 1.14 while isFav is true and back
            // to 1 otherwise. It is applied through graphicsLayer, so the icon grows visually
            // without changing layout size.
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(
                        if (ext.isDark) Color(0xCC191B20) else Color(0xE6FFFFFF),
                    )
                    .clickable(
                        role = Role.Button,
                        onClick = { haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove); onToggleFav() },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // Icon, content description and tint all switch on isFav, so screen readers
                // announce the action the next tap will perform.
                Icon(
                    imageVector = if (isFav) Icons.Rounded.Favorite else Icons.Outlined.FavoriteBorder,
                    contentDescription = if (isFav) "Убрать из избранного" else "В избранное",
                    modifier = Modifier
                        .size(19.dp)
                        .graphicsLayer { scaleX = heartScale; scaleY = heartScale },
                    tint = if (isFav) ext.salePrice else cs.onSurface,
                )
            }
        }
        // Dots appear only when the pager does. Otherwise a plain spacer keeps some gap before the
        // price row, though it is shorter than the dot row's 6dp padding plus 4dp dots.
        if (photos.size > 1) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One dot per page. Reading pagerState.currentPage here recomposes the row on
                // every page change. The current dot widens to 12dp in primary; the others stay
                // 4dp in hairline at 34% alpha.
                repeat(photos.size) { page ->
                    Box(
                        Modifier
                            .height(4.dp)
                            .width(if (page == pagerState.currentPage) 12.dp else 4.dp)
                            .clip(CircleShape)
                            .background(
                                if (page == pagerState.currentPage) cs.primary
                                else ext.hairline.copy(alpha = 0.34f),
                            ),
                    )
                }
            }
        } else {
            Spacer(Modifier.height(6.dp))
        }

        // ── Цена + скидка (показывается от 5%).
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 2.dp, top = 4.dp, end = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The price turns salePrice at a discount of 5% or more, even when oldPriceRub is
            // null.
            Text(
                text = formatRub(item.priceRub),
                color = if (item.discountPct >= 5) ext.salePrice else cs.onSurface,
                maxLines = 1,
                style = MaterialTheme.typography.titleLarge.copy(
                    fontSize = 17.5.sp,
                    fontWeight = FontWeight.ExtraBold,
                ),
            )
            // Both the struck-through old price and the percentage need a discount of at least 5%
            // and a non-null old price. For example, discountPct 4 shows neither, while 12 with an
            // old price shows the old amount and "−12%". tnum asks for tabular digits.
            if (item.discountPct >= 5 && item.oldPriceRub != null) {
                Text(
                    text = formatRub(item.oldPriceRub),
                    // Зачёркнутая старая цена — приглушённым цветом.
                    color = ext.textMuted,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall.copy(
                        fontSize = 11.5.sp,
                        fontFeatureSettings = "tnum",
                        textDecoration = TextDecoration.LineThrough,
                    ),
                )
                Text(
                    text = "\u2212${item.discountPct}%",
                    color = ext.salePrice,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium.copy(
                        fontSize = 11.5.sp,
                        fontWeight = FontWeight.ExtraBold,
                    ),
                )
            }
        }

        // ── Название: всегда две строки, с многоточием.
        Text(
            text = item.title,
            color = cs.onSurface,
            modifier = Modifier.padding(start = 2.dp, top = 3.dp, end = 2.dp),
            style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.sp, lineHeight = 17.sp),
            maxLines = 2,
            minLines = 2,
            overflow = TextOverflow.Ellipsis,
        )

        // ── Рейтинг с числом отзывов, а без отзывов — ПВЗ 0 ₽.
        Row(
            Modifier.padding(start = 2.dp, top = 3.dp, end = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // With at least one review, this shows a star, the average and the review count.
            // ratingAvg is printed through toString with no rounding, so whatever precision the
            // value holds is shown.
            if (item.reviewCount > 0) {
                Icon(
                    Icons.Rounded.Star,
                    contentDescription = null,
                    modifier = Modifier.size(13.dp),
                    tint = starAmber,
                )
                Text(
                    text = item.ratingAvg.toString(),
                    color = cs.onSurface,
                    style = MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Bold),
                )
                Text(
                    text = "· ${item.reviewCount} отз.",
                    color = ext.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Shown instead of the rating whenever reviewCount is zero or below.
                Text(
                    text = "ПВЗ · 0\u00A0₽",
                    color = ext.deliveryGreen,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.5.sp),
                )
            }
            // Продавец — мелким шрифтом, кроме собственного магазина.
            if (item.supplierLabel.isNotBlank() && item.supplierLabel != "LandeTec") {
                // This follows either branch of the line above. It is left out when the label is
                // blank or equals the one fixed label it is compared against. Ellipsis keeps it to
                // one line.
                Text(
                    text = "· ${item.supplierLabel}",
                    color = ext.textMuted,
                    style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        // Uses the default 40dp height, the same height the skeleton's last block reserves.
        CartActionControl(
            qty = cartQty,
            onSetQty = onSetQty,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

// ──────────────── CartActionControl: старт → степпер [−] N шт. [+] (морф) ────────────────

@Composable
fun CartActionControl(
    qty: Int,
    onSetQty: (Int) -> Unit,
    modifier: Modifier = Modifier,
    height: Int = 40,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    val shape = RoundedCornerShape(11.dp)
    // The animated state is only the boolean qty > 0, so the morph plays only when crossing
    // between zero and one. Steps such as 2→3 stay in the same state, and only the text updates.
    // New content fades in over 150ms while scaling up from 0.94 over 170ms; old content fades out
    // over 110ms. height is a plain Int read as dp.
    AnimatedContent(
        targetState = qty > 0,
        modifier = modifier,
        label = "cart_stepper_morph",
        transitionSpec = {
            (fadeIn(tween(150)) +
                scaleIn(tween(170, easing = BuddyMotion.snappyEaseOut), initialScale = 0.94f)) togetherWith
                fadeOut(tween(110))
        },
    ) { inCart ->
        if (!inCart) {
            // ── Состояние «добавить»
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(height.dp)
                    .clip(shape)
                    .background(cs.primary)
                    .bounceClick(0.96f, true) { onSetQty(1) },
                contentAlignment = Alignment.Center,
            ) {
                // A tap on this button, pressed with bounceClick at 0.96 scale, reports quantity
                // 1. The stepper appears only once the caller passes back a positive qty.
                Text(
                    text = "В корзину",
                    color = cs.onPrimary,
                    style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.5.sp),
                )
            }
        } else {
            // ── Степпер при qty > 0
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(height.dp)
                    .clip(shape)
                    .background(ext.primaryTint),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Square minus target, height.dp on each side. It reports qty − 1 with no lower
                // bound here. From 1 it reports 0, which turns the control back into the add
                // button once the caller applies it.
                Box(
                    Modifier
                        .size(height.dp)
                        .clip(shape)
                        .bounceClick(0.88f, true) { onSetQty(qty - 1) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Remove,
                        contentDescription = "Уменьшить количество",
                        modifier = Modifier.size(18.dp),
                        tint = cs.primary,
                    )
                }
                // The non-breaking space keeps the count and the unit on one line between the two
                // buttons.
                Text(
                    text = "$qty\u00A0шт.",
                    color = cs.primary,
                    style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.ExtraBold),
                )
                // Reports qty + 1; this control sets no upper limit, so any cap has to come from
                // the caller.
                Box(
                    Modifier
                        .size(height.dp)
                        .clip(shape)
                        .bounceClick(0.88f, true) { onSetQty(qty + 1) },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.Add,
                        contentDescription = "Увеличить количество",
                        modifier = Modifier.size(18.dp),
                        tint = cs.primary,
                    )
                }
            }
        }
    }
}

// ──────────────── Скелетон карточки ────────────────

@Composable
fun ProductCardSkeleton(modifier: Modifier = Modifier) {
    // One brush is remembered and shared by every block below, so all placeholders show the same
    // shimmer.
    val brush = rememberShimmerBrush()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Uses the same 0.75 aspect ratio and 14dp corners as the real photo area, so the grid
        // does not shift when content loads.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(0.75f)
                .clip(RoundedCornerShape(14.dp))
                .background(brush),
        )
        Spacer(Modifier.height(10.dp))
        // Short bar in place of the price row.
        Box(
            Modifier.fillMaxWidth(0.55f).height(18.dp).clip(RoundedCornerShape(6.dp)).background(brush),
        )
        Spacer(Modifier.height(6.dp))
        // Two bars of different widths, 92% and 68%, stand in for the two-line title.
        Box(
            Modifier.fillMaxWidth(0.92f).height(13.dp).clip(RoundedCornerShape(5.dp)).background(brush),
        )
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier.fillMaxWidth(0.68f).height(13.dp).clip(RoundedCornerShape(5.dp)).background(brush),
        )
        Spacer(Modifier.height(10.dp))
        // Matches the cart control's default 40dp height and its 11dp corner radius.
        Box(
            Modifier.fillMaxWidth().height(40.dp).clip(RoundedCornerShape(11.dp)).background(brush),
        )
    }
}
