package ru.landetec.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Иконка + цвета круга-подложки для светлой и тёмной темы (ярлыки к разделам).
 */
data class DeptVisual(
    val icon: ImageVector,
    val bgLight: Color,
    val fgLight: Color,
    val bgDark: Color,
    val fgDark: Color,
)
