package ru.landetec.app.ui.theme

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.spring

/**
 * Общие кривые и пружины для микро-анимации UI.
 */
object BuddyMotion {
    /** Ease-out: быстрый старт, мягко тормозим — «обычная» кнопка/переход */
    val snappyEaseOut = CubicBezierEasing(0.2f, 0.85f, 0.25f, 1f)

    /** Основная пружина для нажатий и исчезновений — без лишнего овершорта */
    val snappySpring: SpringSpec<Float> = spring<Float>(
        dampingRatio = 0.72f,
        stiffness = 540f,
    )

    /** Лайк: сжатие и отскок, заметнее, но быстрое */
    val heartPopSpring: SpringSpec<Float> = spring<Float>(
        dampingRatio = 0.42f,
        stiffness = 620f,
    )

    /** Мягкая, без отскока */
    val SoftSpring: SpringSpec<Float> = spring<Float>(
        dampingRatio = Spring.DampingRatioNoBouncy,
        stiffness = 380f,
    )
}
