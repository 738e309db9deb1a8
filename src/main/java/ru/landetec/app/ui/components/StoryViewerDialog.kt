/*
 * Shows stories full screen from two remembered indices: the current story and the slide inside
 * it. Only the next and prev lambdas move these indices; the tap zones, the progress row and the
 * product panel just read them. Moving past the last slide of the last story calls onDismiss. Each
 * story reached after the first is passed to onStoryViewed, and the panel's actions reach
 * onProductOpen and onAddToCart with the tag "story".
 */
package ru.landetec.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import ru.landetec.app.data.StoryDto
import ru.landetec.app.data.formatRub
import ru.landetec.app.ui.screens.BuddyProductImage
import ru.landetec.app.ui.theme.LocalBuddyColors

/** "#RRGGBB" / "#AARRGGBB" → Color; anything else gives [fallback]. */
private fun parseAccent(hex: String, fallback: Color): Color {
    // Outer spaces and one leading # are dropped, so " #1E88E5 " and "1E88E5" parse the same.
    val h = hex.trim().removePrefix("#")
    // Only six or eight hex digits pass. A three-digit shorthand, any other length or a non-hex
    // character returns the fallback.
    val v = h.takeIf { it.length == 6 || it.length == 8 }?.toLongOrNull(16) ?: return fallback
    // Six digits carry no alpha, so the top byte is forced to FF: "1E88E5" becomes 0xFF1E88E5,
    // fully opaque. Eight digits are read as AARRGGBB, so "801E88E5" is about half transparent.
    return Color(if (h.length == 6) v or 0xFF000000L else v)
}

/**
 * Полноэкранный просмотр историй. Тап по правой/левой половине — следующий/предыдущий слайд;
 * после последнего слайда — следующая история, после последней истории — закрытие.
 */
@Composable
fun StoryViewerDialog(
    stories: List<StoryDto>,
    startIndex: Int,
    onStoryViewed: (StoryDto) -> Unit,
    onProductOpen: (String, String) -> Unit,
    onAddToCart: (Int, String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The start index is clamped into the list, so 7 with three stories opens story 2.
    // coerceAtLeast(0) keeps the bound at 0 for an empty list, where coerceIn(0, -1) would throw.
    // The state is remembered without a key, so a later change of startIndex is ignored while the
    // dialog stays composed.
    var storyIdx by remember { mutableIntStateOf(startIndex.coerceIn(0, (stories.size - 1).coerceAtLeast(0))) }
    var slideIdx by remember { mutableIntStateOf(0) }
    val story = stories.getOrNull(storyIdx)
    // openStory reports the story the viewer opens on, so only the ones it moves on to are reported here.
    var moved by remember { mutableStateOf(false) }
    // Keyed on storyIdx, the effect runs once for the starting story, where it only sets the flag.
    // It runs again on each later index change, where it reports the story now shown.
    LaunchedEffect(storyIdx) { if (moved) stories.getOrNull(storyIdx)?.let(onStoryViewed) else moved = true }
    // An empty story list composes nothing, not even the dialog, and does not call onDismiss.
    if (story == null) return
    val slides = story.slides
    // This is null when the story has no slides. Then the cover is shown, the product panel is
    // hidden and both tap halves move forward.
    val slide = slides.getOrNull(slideIdx)
    val cs = MaterialTheme.colorScheme
    val ext = LocalBuddyColors.current
    val accent = parseAccent(story.accentHex, cs.primary)

    // Steps forward in this order: next slide, else slide 0 of the next story, else close. With
    // two stories of three slides each, slide 2 of story 0 goes to slide 0 of story 1. A story
    // with no slides has lastIndex -1, so it jumps straight to the next story.
    val next: () -> Unit = {
        when {
            slideIdx < slides.lastIndex -> slideIdx++
            storyIdx < stories.lastIndex -> { storyIdx++; slideIdx = 0 }
            else -> onDismiss()
        }
    }
    // Goes back one slide, or to the previous story, which reopens at slide 0 rather than at its
    // last slide. On the first slide of the first story it does nothing.
    val prev: () -> Unit = {
        when {
            slideIdx > 0 -> slideIdx--
            storyIdx > 0 -> { storyIdx--; slideIdx = 0 }
        }
    }

    // With the platform default width turned off, the dialog covers the whole screen.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(Modifier.fillMaxSize().background(accent).systemBarsPadding().padding(14.dp)) {
            // Сегменты прогресса по слайдам текущей истории
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // At least one segment is drawn, so a story without slides shows one lit bar.
                // Segments up to and including the current slide are bright: on slide 1 of 4, the
                // first two are lit.
                repeat(slides.size.coerceAtLeast(1)) { i ->
                    Box(
                        Modifier.weight(1f).height(3.dp).clip(CircleShape)
                            .background(Color.White.copy(alpha = if (i <= slideIdx) 0.95f else 0.35f)),
                    )
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    if (story.badge.isNotBlank()) {
                        Text(story.badge, color = Color.White, style = MaterialTheme.typography.labelSmall)
                    }
                    Text(story.title, color = Color.White, style = MaterialTheme.typography.headlineSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (story.subtitle.isNotBlank()) {
                        Text(story.subtitle, color = Color.White.copy(alpha = 0.85f), style = MaterialTheme.typography.bodyMedium)
                    }
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, "Закрыть", tint = Color.White) }
            }
            // Фото слайда (или обложка истории) с зонами тапа: левая половина — назад, правая — вперёд.
            Box(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp).clip(RoundedCornerShape(18.dp)).background(cs.surface)) {
                BuddyProductImage(slide?.imageUrl ?: story.coverUrl, Modifier.fillMaxSize())
                Row(Modifier.fillMaxSize()) {
                    val noRipple = remember { MutableInteractionSource() }
                    // With no slide, the left half also advances, so a story without slides can be
                    // left from either side.
                    Box(Modifier.weight(1f).fillMaxHeight().clickable(noRipple, null) { if (slide == null) next() else prev() })
                    Box(Modifier.weight(1f).fillMaxHeight().clickable(noRipple, null) { next() })
                }
            }
            if (slide != null) {
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(cs.surface).padding(14.dp)) {
                    Text(slide.title, color = cs.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    Row(Modifier.padding(top = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                        Text(formatRub(slide.priceRub), color = cs.onSurface, style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold))
                        slide.oldPriceRub?.let {
                            Text(formatRub(it), color = ext.textMuted, style = MaterialTheme.typography.bodySmall.copy(textDecoration = TextDecoration.LineThrough))
                        }
                        if (slide.discountPct > 0) {
                            Text("\u2212${slide.discountPct}%", color = ext.salePrice, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                    if (slide.kitQty > 1) {
                        Text("Комплект ${slide.kitQty}\u00A0шт.", color = cs.primary, style = MaterialTheme.typography.labelMedium)
                    }
                    Spacer(Modifier.height(10.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Reports the slug with the tag "story" and then closes the viewer. The
                        // add-to-cart button below leaves the viewer open.
                        OutlinedButton(onClick = { onProductOpen(slide.slug, "story"); onDismiss() }, modifier = Modifier.weight(1f)) { Text("Подробнее") }
                        Button(
                            onClick = { onAddToCart(slide.id, "story") },
                            modifier = Modifier.weight(1f),
                            colors = ButtonDefaults.buttonColors(containerColor = accent),
                        ) { Text("В корзину") }
                    }
                }
            }
        }
    }
}
