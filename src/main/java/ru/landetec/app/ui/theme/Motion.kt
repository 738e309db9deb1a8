/*
 * Provides shared UI motion and visual helpers: a click modifier that shrinks its element while
 * pressed, an animated shimmer brush for loading placeholders, and a lookup from department slug
 * to an icon and colors. bounceClick sends press state from its own interaction source into a
 * scale animation applied on the graphics layer. The shimmer brush reads the theme's dark flag and
 * slides a gradient with an endless transition. departmentVisual is a plain mapping with no state.
 */
package ru.landetec.app.ui.theme

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.CardGiftcard
import androidx.compose.material.icons.rounded.Category
import androidx.compose.material.icons.rounded.Coffee
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Pets
import androidx.compose.material.icons.rounded.ShoppingBag
import androidx.compose.material.icons.rounded.Yard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback

/**
 * BUDDY Market — motion system.
 *   • bounceClick для tap-эффектов (press → bounce back, как в iOS)
 *   • shimmerBrush для skeleton-плейсхолдеров во время загрузки
 */

/**
 * "Bounce" click — при нажатии scale уменьшается до pressedScale и пружинит обратно к 1.
 * Используем spring для упругости.
 */
fun Modifier.bounceClick(
  pressedScale: Float = 0.95f,
  feedback: Boolean = false,
  enabled: Boolean = true,
  onClick: () -> Unit,
): Modifier = composed {
  // The source is remembered so that clickable and collectIsPressedAsState share one instance
  // across recompositions; a fresh one on each pass would drop the pressed state.
  val interactionSource = remember { MutableInteractionSource() }
  val pressed by interactionSource.collectIsPressedAsState()
  // The target flips between pressedScale and 1f, so the default 0.95f shrinks the element by 5%
  // while held and animates back to full size on release or cancel.
  val scale by animateFloatAsState(
    targetValue = if (pressed) pressedScale else 1f,
    animationSpec = BuddyMotion.snappySpring,
    label = "bounce_scale",
  )
  // Read during composition because CompositionLocals cannot be read inside the click lambda.
  val haptics = LocalHapticFeedback.current
  // Scaling in graphicsLayer leaves the layout size unchanged, so neighbours don't shift, and
  // indication = null suppresses the default ripple.
  this
    .graphicsLayer { scaleX = scale; scaleY = scale }
    .clickable(
      interactionSource = interactionSource,
      indication = null,
      enabled = enabled,
    ) {
      // Haptics fire before onClick, and only when feedback is true.
      if (feedback) haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
      // Reached only while enabled is true, since clickable ignores taps otherwise.
      onClick()
    }
}

/**
 * Shimmer brush — мерцающий градиент для skeleton-плейсхолдеров.
 * Цвета подбираются под светлую или тёмную тему.
 */
@Composable
fun rememberShimmerBrush(): Brush {
  // The dark flag selects one of two fixed base and highlight color pairs.
  val isDarkTheme = LocalBuddyColors.current.isDark
  val base = if (isDarkTheme) Color(0xFF1D212D) else Color(0xFFECEEF3)
  val highlight = if (isDarkTheme) Color(0xFF2B3142) else Color(0xFFF8F9FC)
  // The transition is remembered, so the sweep keeps running through recompositions instead of
  // restarting.
  val transition = rememberInfiniteTransition(label = "shimmer")
  // shimmerX moves linearly from -300 to 900 px over 1050 ms and then jumps back to -300
  // (Restart), so the band always travels left to right.
  val shimmerX by transition.animateFloat(
    initialValue = -300f,
    targetValue = 900f,
    animationSpec = infiniteRepeatable(
      animation = tween(durationMillis = 1050, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    ),
    label = "shimmer_x",
  )
  // The gradient runs 280 px across and 220 px down from shimmerX, which gives a diagonal band. At
  // shimmerX = 100 it spans (100,0) to (380,220) with the highlight at (240,110), and the default
  // clamp fills everything outside that span with base.
  return Brush.linearGradient(
    colors = listOf(base, highlight, base),
    start = Offset(x = shimmerX, y = 0f),
    end = Offset(x = shimmerX + 280f, y = 220f),
  )
}

/**
 * Per-department visual signature: icon plus light/dark tile and on-tile colors.
 * Unknown slug → default palette with the AutoAwesome icon.
 */
fun departmentVisual(slug: String): DeptVisual {
  // Matching uses exact string equality, so any other spelling falls to else. The pets and
  // accessories entries share the same two accent colors.
  return when (slug) {
    "kuhnya-i-posuda" -> DeptVisual(
      Icons.Rounded.Coffee, Color(0xFFE8F4FF), Color(0xFF0369A1), Color(0xFF13293A), Color(0xFF38BDF8),
    )
    "aksessuary-i-stil" -> DeptVisual(
      Icons.Rounded.ShoppingBag, Color(0xFFFDF2E9), Color(0xFFC2410C), Color(0xFF362216), Color(0xFFFB923C),
    )
    "kancelyariya-i-ofis" -> DeptVisual(
      Icons.Rounded.Edit, Color(0xFFEAF2FF), Color(0xFF1D4ED8), Color(0xFF162544), Color(0xFF60A5FA),
    )
    "prazdniki-i-podarki" -> DeptVisual(
      Icons.Rounded.CardGiftcard, Color(0xFFFFE9EE), Color(0xFFE11D48), Color(0xFF3A1822), Color(0xFFFF6B86),
    )
    "tvorchestvo-i-hobbi" -> DeptVisual(
      Icons.Rounded.Palette, Color(0xFFFFF1EA), Color(0xFFC84B11), Color(0xFF2D1E17), Color(0xFFF07A43),
    )
    "tovary-dlya-zhivotnyh" -> DeptVisual(
      Icons.Rounded.Pets, Color(0xFFFFF0E6), Color(0xFFC2410C), Color(0xFF382014), Color(0xFFFB923C),
    )
    "dom-i-interer" -> DeptVisual(
      Icons.Rounded.Home, Color(0xFFFEF3E2), Color(0xFFB45309), Color(0xFF332614), Color(0xFFFBBF24),
    )
    "sad-i-rasteniya" -> DeptVisual(
      Icons.Rounded.Yard, Color(0xFFE8F8EE), Color(0xFF0F766E), Color(0xFF123029), Color(0xFF34D399),
    )
    else -> DeptVisual(
      Icons.Rounded.AutoAwesome, Color(0xFFEEF1F6), Color(0xFF334155), Color(0xFF222733), Color(0xFFCBD5E1),
    )
  }
}

/** Универсальная категория «Все товары» (уникальный значок, не ассет). */
val CatalogIconVector: ImageVector = Icons.Rounded.Category
