/*
 * Turns drag gestures on a card into like, skip or return decisions. Horizontal drag distance
 * accumulates in the caller-supplied dragX animatable, and on release its sign and size against a
 * fixed threshold pick the outcome. Both swipe outcomes go to animateAndAdvance with identical
 * arguments except the final direction flag.
 */
package ru.landetec.app.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.landetec.app.data.ProductCardDto

internal class SwipeDragHandler(
    private val dragX: Animatable<Float, AnimationVector1D>,
    private val scope: CoroutineScope,
    private val deck: List<ProductCardDto>,
    private val haptics: HapticFeedback,
    private val currentIndex: MutableIntState,
    private val onSwipeLike: (ProductCardDto) -> Unit,
    private val onSwipeSkip: (ProductCardDto) -> Unit,
) : PointerInputEventHandler {
    /**
     * The drag callbacks are not suspending, so each animation change is launched in scope. Every
     * drag delta adds dragAmount.x to the current dragX value, and consuming the change stops
     * other gesture handlers from acting on it.
     */
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                // Past the threshold the card is liked (right) or skipped (left); otherwise it springs back.
                when {
                    // The test is strictly greater than 180: a release at 200 likes the card,
                    // while one at exactly 180 springs back; true marks the right-hand direction.
                    dragX.value > 180f -> animateAndAdvance(
                        deck,
                        haptics,
                        scope,
                        currentIndex,
                        dragX,
                        onSwipeLike,
                        onSwipeSkip,
                        true
                    )

                    // Mirror case: a release at -200 skips the card, passing false.
                    dragX.value < -180f -> animateAndAdvance(
                        deck,
                        haptics,
                        scope,
                        currentIndex,
                        dragX,
                        onSwipeLike,
                        onSwipeSkip,
                        false
                    )

                    else -> {
                        // Damping 0.65 is below 1, so the card overshoots slightly before settling
                        // at 0.
                        scope.launch { dragX.animateTo(0f, spring(dampingRatio = 0.65f)) }
                    }
                }
            },
            onDragCancel = {
                scope.launch { dragX.animateTo(0f, spring(dampingRatio = 0.65f)) }
            },
            onDrag = { change, dragAmount ->
                change.consume()
                scope.launch { dragX.snapTo(dragX.value + dragAmount.x) }
            },
        )
    }
}
