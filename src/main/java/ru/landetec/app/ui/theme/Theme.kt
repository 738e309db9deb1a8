/*
 * Defines the app's light and dark color sets and its type scale, and LandeTecTheme applies one
 * set per composition. The theme works out a single dark flag, from an optional override or else
 * the system setting, and uses it to pick both the Material 3 color scheme and the matching
 * extended color set, so the two cannot disagree. The extended set is provided through
 * LocalBuddyColors around MaterialTheme, so composables inside can read both. Every value is a
 * top-level val built once, so switching themes only swaps which prebuilt object is passed down.
 */
package ru.landetec.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import ru.landetec.app.R

// Фирменная палитра Terracotta.
val BrandTerracotta = Color(0xFFC84B11)
val BrandTerracottaDeep = Color(0xFFA83C0C)
val BrandTerracottaBright = Color(0xFFE56A2E)
val BrandTerracottaDark = Color(0xFFF07A43)         // dark primary
val BrandTerracottaTintLight = Color(0xFFFFF1EA)
val BrandTerracottaTintDark = Color(0xFF2D1E17)

val SaleRed = Color(0xFFD92D20)                     // sale tag
val SaleRedDark = Color(0xFFF87171)
val SaleSoftBgLight = Color(0xFFFEECEB)
val SaleSoftBgDark = Color(0xFF331B1E)

val DeliveryGreen = Color(0xFF15803D)
val DeliveryGreenDark = Color(0xFF4ADE80)
val starAmber = Color(0xFFF59E0B)

/**
 * Arguments are positional, so their order must match the parameter order of BuddyExtendedColors.
 * The fourth and seventh values equal surfaceVariant and onSurfaceVariant of the light scheme
 * (0xFFEFEFF2 and 0xFF5C6270), written again as literals, so changing one place does not move the
 * other.
 */
private val LightExtended = BuddyExtendedColors(
    SaleRed,
    SaleSoftBgLight,
    DeliveryGreen,
    Color(0xFFEFEFF2),
    Color(0x14000000),
    Color(0x0F000000),
    Color(0xFF5C6270),
    Color(0xFF7B8292),
    BrandTerracottaTintLight,
    Color(0xFFFFFFFF),
    false,
)

/**
 * Mirrors LightExtended slot for slot. The only boolean difference is the last argument, true here
 * and false there. The fourth and seventh values again repeat the dark scheme's surfaceVariant and
 * onSurfaceVariant (0xFF22252C and 0xFF9CA3B2).
 */
private val DarkExtended = BuddyExtendedColors(
    SaleRedDark,
    SaleSoftBgDark,
    DeliveryGreenDark,
    Color(0xFF22252C),
    Color(0x18FFFFFF),
    Color(0x16FFFFFF),
    Color(0xFF9CA3B2),
    Color(0xFF7E8696),
    BrandTerracottaTintDark,
    Color(0xFF16181D),
    true,
)

/**
 * Outside LandeTecTheme this local resolves to the light set. Being static, a new value
 * recomposes the whole subtree, which is acceptable because it only changes when the theme flips.
 */
val LocalBuddyColors = staticCompositionLocalOf { LightExtended }

/**
 * Roles not named here keep the defaults of lightColorScheme, so tertiary and the rest stay
 * Material baseline values. The primary and secondary containers share the same tint and on-color,
 * so containers of both roles render alike.
 */
private val BuddyLightColorScheme = lightColorScheme(
    primary = BrandTerracotta,
    onPrimary = Color.White,
    primaryContainer = BrandTerracottaTintLight,
    onPrimaryContainer = BrandTerracottaDeep,
    secondary = SaleRed,
    onSecondary = Color.White,
    secondaryContainer = BrandTerracottaTintLight,
    onSecondaryContainer = BrandTerracottaDeep,
    background = Color(0xFFF5F6F8),
    onBackground = Color(0xFF16171A),
    surface = Color.White,
    onSurface = Color(0xFF16171A),
    surfaceVariant = Color(0xFFEFEFF2),
    onSurfaceVariant = Color(0xFF5C6270),
    error = Color(0xFFDC2626),
    outline = Color(0x1F000000),
    outlineVariant = Color(0x12000000),
)

/**
 * Dark counterpart of the light scheme. Error repeats the value of SaleRedDark as a literal rather
 * than referencing it, so editing SaleRedDark leaves error unchanged.
 */
private val BuddyDarkColorScheme = darkColorScheme(
    primary = BrandTerracottaDark,
    onPrimary = Color(0xFF141210),
    primaryContainer = BrandTerracottaTintDark,
    onPrimaryContainer = Color(0xFFF6A178),
    secondary = SaleRedDark,
    onSecondary = Color(0xFF2B0B0E),
    secondaryContainer = BrandTerracottaTintDark,
    onSecondaryContainer = Color(0xFFF6A178),
    background = Color(0xFF111216),
    onBackground = Color(0xFFF1F3F6),
    surface = Color(0xFF191B20),
    onSurface = Color(0xFFF1F3F6),
    surfaceVariant = Color(0xFF22252C),
    onSurfaceVariant = Color(0xFF9CA3B2),
    error = Color(0xFFF87171),
    outline = Color(0x24FFFFFF),
    outlineVariant = Color(0x14FFFFFF),
)

// ───────────────────────── Typography: Onest ─────────────────────────
// Onest = variable-шрифт: все веса грузятся из одного R.font.onest_variable,
// нужный вес задаётся осью wght через FontVariation.Settings.
val OnestFamily = FontFamily(
    Font(R.font.onest_variable, FontWeight.Normal, variationSettings = FontVariation.Settings(FontVariation.weight(400))),
    Font(R.font.onest_variable, FontWeight.Medium, variationSettings = FontVariation.Settings(FontVariation.weight(500))),
    Font(R.font.onest_variable, FontWeight.SemiBold, variationSettings = FontVariation.Settings(FontVariation.weight(600))),
    Font(R.font.onest_variable, FontWeight.Bold, variationSettings = FontVariation.Settings(FontVariation.weight(700))),
    Font(R.font.onest_variable, FontWeight.ExtraBold, variationSettings = FontVariation.Settings(FontVariation.weight(800))),
)

/**
 * Styles not set here fall back to Material 3 defaults, which do not use OnestFamily. The tnum
 * feature on titleLarge and the two larger label styles selects tabular digits, so changing
 * numbers keep a fixed width.
 */
val BuddyTypography = Typography(
    // Role: SCREEN TITLE
    headlineMedium = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.ExtraBold, fontSize = 24.sp, lineHeight = 29.sp, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.Bold, fontSize = 20.sp, lineHeight = 25.sp, letterSpacing = (-0.3).sp),
    // Role: SECTION / CARD TITLE
    titleLarge = TextStyle(fontFamily = OnestFamily, fontFeatureSettings = "tnum", fontWeight = FontWeight.Bold, fontSize = 18.sp, lineHeight = 23.sp, letterSpacing = (-0.25).sp),
    titleMedium = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.SemiBold, fontSize = 15.sp, lineHeight = 20.sp),
    // Role: BODY
    bodyLarge = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.Normal, fontSize = 15.sp, lineHeight = 22.sp),
    bodyMedium = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.Normal, fontSize = 13.5.sp, lineHeight = 18.sp),
    bodySmall = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.Normal, fontSize = 12.sp, lineHeight = 16.sp),
    // Role: CAPTION / METADATA + PRICE + LABEL
    labelLarge = TextStyle(fontFamily = OnestFamily, fontFeatureSettings = "tnum", fontWeight = FontWeight.Bold, fontSize = 14.sp, lineHeight = 18.sp),
    labelMedium = TextStyle(fontFamily = OnestFamily, fontFeatureSettings = "tnum", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, lineHeight = 15.sp),
    labelSmall = TextStyle(fontFamily = OnestFamily, fontWeight = FontWeight.Medium, fontSize = 11.sp, lineHeight = 13.sp),
)

/**
 * Тема приложения. По умолчанию следует системному режиму (isSystemInDarkTheme());
 * `darkThemeOverride`, если задан, принудительно включает тёмную или светлую тему.
 */
@Composable
fun LandeTecTheme(
    darkThemeOverride: Boolean? = null,
    content: @Composable () -> Unit,
) {
    // With no override on a device in dark mode, dark is true. An override of false forces light
    // even then.
    val dark = darkThemeOverride ?: isSystemInDarkTheme()
    val scheme = if (dark) BuddyDarkColorScheme else BuddyLightColorScheme
    // Chosen from the same flag as the scheme, so the Material roles and the extended colors
    // always switch together.
    val ext = if (dark) DarkExtended else LightExtended
    // The provider sits outside MaterialTheme, so content sees both the extended set and the
    // scheme in one composition.
    CompositionLocalProvider(LocalBuddyColors provides ext) {
        MaterialTheme(colorScheme = scheme, typography = BuddyTypography, content = content)
    }
}
