package ru.landetec.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Theme palette; isDark tells which theme these colors belong to, so callers can pick matching
 * light or dark values.
 */
data class BuddyExtendedColors(
    val salePrice: Color,
    val saleSoftBg: Color,
    /** Доставка / гарантия */
    val deliveryGreen: Color,
    /** Чуть приглушённая подложка за пилюлями и карточками */
    val surfaceWell: Color,
    val hairline: Color,
    /** Обводка фото */
    val photoOutline: Color,
    val textSecondary: Color,
    val textMuted: Color,
    val primaryTint: Color,
    val navSurface: Color,
    val isDark: Boolean,
)
