/*
 * A Compose screen that shows product cards from the deck one at a time and lets the user drag the
 * front card sideways or tap buttons to like, skip or add it to the cart. The composable keeps two
 * pieces of state: the current index and the horizontal offset dragX. It reads both to draw the
 * card, its tilt and the direction label, and hands both to animateAndAdvance. That helper
 * animates the card off screen, calls the like or skip callback, moves the index on and snaps the
 * offset back to zero, in that order. When the index runs past the deck, the empty state replaces
 * the stack.
 */
package ru.landetec.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.landetec.app.data.ProductCardDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.theme.LocalBuddyColors
import ru.landetec.app.ui.theme.bounceClick
import kotlin.math.abs

/**
 * **Листалка находок** — карточки товаров, которые можно свайпать.
 *
 * Жесты:
 * - **Тап по карточке** → [onOpenProduct]
 * - **Свайп вправо / кнопка ♥** → [onSwipeLike]
 * - **Свайп влево / кнопка ✕** → [onSwipeSkip]
 * - **Кнопка корзины** → [onAddCart] и переход к следующей карточке
 * - **Пустое состояние** — «Подборка просмотрена!» с кнопкой возврата к началу
 *
 * Индекс текущей карточки в [deck] хранится локально и продвигается после каждого
 * like/skip.
 */
@Composable
fun SwipeDiscoveryScreen(
    deck: List<ProductCardDto>,
    likedSessionCount: Int,
    onBack: () -> Unit,
    onSwipeLike: (ProductCardDto) -> Unit,
    onSwipeSkip: (ProductCardDto) -> Unit,
    onAddCart: (ProductCardDto) -> Unit,
    onOpenProduct: (ProductCardDto) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    // Coroutines launched on this scope are cancelled when the screen leaves composition, which
    // also stops any fly-off animation before its callback and index step run.
    val scope = rememberCoroutineScope()
    val haptics = LocalHapticFeedback.current

    // The index is kept as a MutableIntState object, not just a delegated var, so
    // animateAndAdvance can increment the same state the screen reads. It is remembered without a
    // key, so a new deck does not reset it, and remember does not keep it across configuration
    // changes.
    val currentIndexState = remember { mutableIntStateOf(0) }
    var currentIndex by currentIndexState
    // Horizontal offset of the front card in pixels. Reading dragX.value during composition makes
    // the card, its rotation and the direction label recompose on every drag or animation frame.
    val dragX = remember { Animatable(0f) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(cs.background)
            .statusBarsPadding()
            .navigationBarsPadding(),
    ) {
        // ── TopAppBar ─────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(cs.surface)
                .padding(horizontal = 6.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onBack) {
                Icon(
                    imageVector = Icons.AutoMirrored.Rounded.ArrowBack,
                    contentDescription = "Назад",
                )
            }
            Column(modifier = Modifier.weight(1f)) {
                Text("Листалка находок", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Свайп вправо — в избранное и обучение ленты",
                    color = ext.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Dynamic Island-like counter
            Box(
                modifier = Modifier
                    .padding(end = 10.dp)
                    .clip(CircleShape)
                    .background(ext.primaryTint)
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            ) {
                // The like count comes from the caller as is; nothing on this screen changes it.
                Text(
                    "♥ $likedSessionCount",
                    color = cs.primary,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // A one-pixel hairline that separates the top bar from the content.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(ext.hairline),
        )

        // getOrNull turns an index past the end into null, which selects the empty state; with a
        // deck of 3 cards, index 3 gives null.
        val card = deck.getOrNull(currentIndex)
        // On the last card this is null, so no preview is drawn behind it.
        val nextCard = deck.getOrNull(currentIndex + 1)

        // This branch also covers a deck that was empty from the start, so the finished message
        // shows at once.
        if (card == null) {
            // ── ПУСТОЕ СОСТОЯНИЕ — celebratory ───────────────────────
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(28.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Box(
                        modifier = Modifier
                            .size(68.dp)
                            .clip(CircleShape)
                            .background(ext.primaryTint),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.Rounded.AutoAwesome,
                            contentDescription = null,
                            tint = cs.primary,
                            modifier = Modifier.size(34.dp),
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    Text("Подборка просмотрена!", style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "Мы учли ваши вкусы прямо на смартфоне — лента на Главной уже подстроилась.",
                        modifier = Modifier.padding(top = 6.dp, bottom = 20.dp),
                        color = ext.textSecondary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Resetting the index to 0 shows the deck again from the first card. dragX is
                    // already 0 here because animateAndAdvance snaps it back after each advance.
                    Button(
                        onClick = { currentIndex = 0 },
                        modifier = Modifier.height(48.dp),
                        shape = RoundedCornerShape(13.dp),
                    ) { Text("Начать сначала") }
                }
            }
        } else {
            // ── Card-stack with BEHIND preview ────────────────────────
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // Preview next card (отступ + scale) — Tinder-style BEHIND hierarchy.
                if (nextCard != null) {
                    // The preview of the next card sits under the front card and has no gesture or
                    // click handlers, so it is only visual.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .graphicsLayer {
                                // A scale of 0.94 shrinks the preview by 6% around its centre, so
                                // its edges peek out from behind the front card.
                                scaleX = 0.94f
                                scaleY = 0.94f
                                // graphicsLayer translation is in pixels, not dp, so the visible
                                // offset of the preview depends on screen density.
                                translationY = 26f
                            }
                            .clip(RoundedCornerShape(24.dp))
                            .background(ext.surfaceWell)
                            .border(1.dp, ext.hairline, RoundedCornerShape(24.dp)),
                    ) {
                        AsyncImage(
                            model = nextCard.imageUrl,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .alpha(0.55f),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                // FRONT — draggable
                val swipeProgress = (dragX.value / 280f).coerceIn(-1f, 1f)

                // graphicsLayer comes first in the chain, so clip, background, border and the
                // touch area all move and rotate together with the card.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            // Сдвиг и наклон карточки следуют за dragX.
                            translationX = dragX.value
                            // The tilt scales with clamped progress to at most ±11 degrees; a drag
                            // of 140 px gives progress 0.5 and a 5.5 degree tilt.
                            rotationZ = swipeProgress * 11f
                        }
                        .clip(RoundedCornerShape(24.dp))
                        .background(cs.surface)
                        .border(1.dp, ext.hairline, RoundedCornerShape(24.dp))
                        .pointerInput(card.id) {
                            // The pointerInput key is card.id, so the detector restarts for each
                            // new card. In onDragEnd the progress is not clamped: releasing at 300
                            // px gives 1.07 and counts as a like, releasing at 200 px gives 0.71
                            // and the card springs back to 0.
                            detectHorizontalDragGestures(
                                // Отпускание дальше 280 px уводит карточку, иначе она возвращается на место.
                                onDragEnd = {
                                    val progress = dragX.value / 280f
                                    when {
                                        // Dragging right past the threshold runs the same like
                                        // path as the heart button.
                                        progress >= 1f -> animateAndAdvance(deck, haptics, scope, currentIndexState, dragX, onSwipeLike, onSwipeSkip, liked = true)
                                        // Dragging left past the threshold runs the same skip path
                                        // as the ✕ button.
                                        progress <= -1f -> animateAndAdvance(deck, haptics, scope, currentIndexState, dragX, onSwipeLike, onSwipeSkip, liked = false)
                                        else -> scope.launch { dragX.animateTo(0f) }
                                    }
                                },
                            ) { change, dragAmount ->
                                change.consume()
                                // Each drag delta launches a snapTo at the new offset. snapTo
                                // stops any running spring-back animation, so a card grabbed
                                // mid-return follows the finger at once.
                                scope.launch { dragX.snapTo(dragX.value + dragAmount) }
                            }
                        }
                        .clickable { onOpenProduct(card) },
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The photo fills the whole card, and the product title serves as its
                    // accessibility description.
                    AsyncImage(
                        model = card.imageUrl,
                        contentDescription = card.title,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // Hero-bottom-gradient + state-overlays.
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    listOf(Color.Transparent, Color(0x18091018), Color(0xEB091018)),
                                ),
                            ),
                    )

                    // ── Direction indicator ──────────────────────────────
                    when {
                        // The label appears once progress passes 0.12, about 34 px of drag (0.12 ×
                        // 280), and its alpha equals the progress, so at 140 px it is half opaque.
                        // A right swipe puts the label at the top left.
                        swipeProgress > 0.12f -> Box(
                            modifier = Modifier
                                .align(Alignment.TopStart)
                                .padding(20.dp)
                                .alpha(abs(swipeProgress))
                                .clip(RoundedCornerShape(10.dp))
                                .background(ext.deliveryGreen)
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text("ХОЧУ", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        }
                        // A mirror of the right-swipe label for left drags, placed at the top
                        // right.
                        swipeProgress < -0.12f -> Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(20.dp)
                                .alpha(abs(swipeProgress))
                                .clip(RoundedCornerShape(10.dp))
                                .background(Color(0xCC222B38))
                                .padding(horizontal = 14.dp, vertical = 6.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            Text("ДАЛЬШЕ", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }

                    // ── Bottom info block ──────────────────────────────
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomStart)
                            .fillMaxWidth()
                            .padding(18.dp),
                    ) {
                        // The category chip and its spacer are drawn only for a non-blank category
                        // name, so the price row moves up when there is none.
                        if (card.categoryName.isNotBlank()) {
                            Box(
                                modifier = Modifier
                                    .clip(CircleShape)
                                    .background(Color(0x38FFFFFF))
                                    .padding(horizontal = 10.dp, vertical = 3.dp),
                            ) {
                                Text(
                                    card.categoryName,
                                    color = Color.White,
                                    fontSize = 11.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                        }
                        Row(
                            verticalAlignment = Alignment.Bottom,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // The price text comes from formatRub applied to priceRub.
                            Text(
                                formatRub(card.priceRub),
                                style = MaterialTheme.typography.headlineMedium.copy(
                                    fontSize = 26.sp,
                                    fontWeight = FontWeight.ExtraBold,
                                ),
                                color = Color.White,
                            )
                            // Discounts below 5% get no badge; a card with discountPct 3 shows
                            // only the price.
                            if (card.discountPct >= 5) {
                                Box(
                                    modifier = Modifier
                                        .clip(RoundedCornerShape(7.dp))
                                        .background(ext.salePrice)
                                        .padding(horizontal = 7.dp, vertical = 2.dp),
                                ) {
                                    // The badge text puts a minus sign before the percentage, so
                                    // 15 is shown as −15%.
                                    Text(
                                        "−${card.discountPct}%",
                                        color = Color.White,
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.ExtraBold,
                                    )
                                }
                            }
                        }
                        // Long titles are cut to two lines with an ellipsis so the bottom block
                        // keeps a fixed height over the photo.
                        Text(
                            card.title,
                            modifier = Modifier.padding(top = 4.dp),
                            color = Color(0xF0FFFFFF),
                            style = MaterialTheme.typography.titleMedium.copy(lineHeight = 21.sp),
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A fixed hint that tapping the card opens the product details.
                        Text(
                            "Нажмите на карточку для подробностей · Бесплатно в ПВЗ",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Color(0xAAFFFFFF),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }

            // ── Action row ────────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // SKIP
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(ext.surfaceWell)
                        .border(1.dp, ext.hairline, CircleShape)
                        .bounceClick(0.9f, true) { animateAndAdvance(deck, haptics, scope, currentIndexState, dragX, onSwipeLike, onSwipeSkip, liked = false) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The skip button's click lambda calls animateAndAdvance with liked set to
                    // false, the same path as a left swipe past the threshold.
                    Icon(
                        Icons.Rounded.Close,
                        contentDescription = "Дальше",
                        tint = ext.textSecondary,
                        modifier = Modifier.size(28.dp),
                    )
                }
                // + Cart pre-step — добавить прямо в корзину без полного зоума
                Box(
                    modifier = Modifier
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(ext.primaryTint)
                        .bounceClick(0.9f, true) {
                            // onAddCart runs at once on tap, before the fly-off animation starts.
                            onAddCart(card)
                            // After adding to the cart, the card advances as a like, so
                            // onSwipeLike is also called for it once the animation ends.
                            animateAndAdvance(deck, haptics, scope, currentIndexState, dragX, onSwipeLike, onSwipeSkip, liked = true)
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Rounded.ShoppingCart,
                        contentDescription = "В корзину",
                        tint = cs.primary,
                        modifier = Modifier.size(24.dp),
                    )
                }
                // LIKE
                Box(
                    modifier = Modifier
                        .size(60.dp)
                        .clip(CircleShape)
                        .background(ext.salePrice)
                        .bounceClick(0.9f, true) { animateAndAdvance(deck, haptics, scope, currentIndexState, dragX, onSwipeLike, onSwipeSkip, liked = true) },
                    contentAlignment = Alignment.Center,
                ) {
                    // The like button's click lambda calls animateAndAdvance with liked set to
                    // true, the same path as a right swipe past the threshold.
                    Icon(
                        Icons.Rounded.Favorite,
                        contentDescription = "Хочу",
                        tint = Color.White,
                        modifier = Modifier.size(28.dp),
                    )
                }
            }
        }
    }
}

// Анимированно уводит текущую карточку влево/вправо с тактильным откликом
// и переходит к следующей.
internal fun animateAndAdvance(
    deck: List<ProductCardDto>,
    haptics: HapticFeedback,
    scope: CoroutineScope,
    currentIndex: MutableIntState,
    dragX: Animatable<Float, AnimationVector1D>,
    onSwipeLike: (ProductCardDto) -> Unit,
    onSwipeSkip: (ProductCardDto) -> Unit,
    liked: Boolean,
) {
    // The card is captured from the index at call time. If the index is already past the deck, the
    // helper returns with no haptic, animation or callback.
    val item = deck.getOrNull(currentIndex.intValue) ?: return
    // The haptic pulse fires right away on the caller's thread, before the animation starts.
    haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    scope.launch {
        // 950 px is well beyond the 280 px release threshold, so the card leaves the visible area.
        // animateTo suspends until the spring settles, so the steps below wait for it.
        dragX.animateTo(
            if (liked) 950f else -950f,
            animationSpec = spring(stiffness = Spring.StiffnessMediumLow),
        )
        // The like or skip callback runs only after the card has left the screen, and before the
        // index changes.
        if (liked) onSwipeLike(item) else onSwipeSkip(item)
        // Incrementing the shared index recomposes the screen with the next card, or the empty
        // state after the last one.
        currentIndex.intValue += 1
        // The offset returns to 0 after the index has moved on, so the new front card starts
        // centred and without tilt.
        dragX.snapTo(0f)
    }
}
