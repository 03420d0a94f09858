/*
 * Sets up the colour palette, the Golos font family and the Material theme wrapper. Private base
 * colours feed public role names, and several roles are aliases of the same Color, so changing one
 * base value recolours every role built on it. Golos comes from a single variable font resource,
 * with one Font entry per weight from 400 to 900. ValdevikTheme passes the palette into a light
 * Material colour scheme and switches every default Material text style to Golos before drawing
 * content.
 */
package kz.valdevik.game.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kz.valdevik.game.R

// Базовая палитра
private val Glacier = Color(0xFFEEF3F6)
/**
 * Tun is also hard-coded as the colour of every TextStyle made by style().
 */
private val Tun = Color(0xFF1B2340)
private val Kyzyl = Color(0xFFC8362B)
private val Sary = Color(0xFFF2B632)
private val Kok = Color(0xFF1E8C8A)
private val KokDeep = Color(0xFF136B69)
private val Slate = Color(0xFF7C859B)
private val Sand = Color(0xFFF3E6CC)

// Поверхности
val Bg = Glacier
val Surface = Color.White

// Текст
val Ink = Tun
val Muted = Color(0xFF545D78)

val Dark = Ink                       // псевдоним

// Действия
val Primary = Kyzyl
val Accent = KokDeep
val AccentSoft = Color(0xFFD3ECEA)
val Success = Kok
/**
 * Danger is the same red as Primary, so error elements and primary actions share one colour.
 */
val Danger = Primary
val Coin = Sary
val CoinInk = Color(0xFF7A5300)
val Trail = Sand
val Line = Color(0xFFD5DCE4)

// Псевдонимы
val Purple = Accent
/**
 * PurpleDark, Purple and Accent all resolve to the same teal, KokDeep.
 */
val PurpleDark = Purple
val PurpleLight = AccentSoft
val Green = Success

// Фоны и подписи значков
val CoinBg = Color(0xFFFCEBC2)
val GemBg = Color(0xFFE1E6F2)
val EnergyBg = Color(0xFFDCEEF5)
val EnergyInk = Color(0xFF1D5F86)

// Плитки угадайки слов и клавиатура
val TileCorrect = Green
val TilePresent = Coin
val TilePresentInk = Dark
val TileAbsent = Slate
val TileBorder = Line
val KeyBg = Color(0xFFDDE4EB)

// ─── Golos Text ───
// Веса из variable-шрифта через ось wght.
private fun golosFont(w: Int): Font = Font(
    R.font.golos, FontWeight(w),
    variationSettings = FontVariation.Settings(FontVariation.weight(w)),
)
/**
 * Each entry pairs a FontWeight with the same value on the wght axis, so the weight that is picked
 * also sets the rendered thickness.
 */
val Golos = FontFamily(
    golosFont(400), golosFont(500), golosFont(600), golosFont(700), golosFont(800), golosFont(900),
)

// tnum — одинаковая ширина цифр для таймеров/очков.
val Tabular = TextStyle(fontFeatureSettings = "tnum")

/** Стиль из шкалы: size — в sp, lh — множитель высоты строки, track — трекинг в em. */
internal fun style(size: Int, weight: Int, lh: Float, track: Float = 0f) = TextStyle(
    fontFamily = Golos, fontWeight = FontWeight(weight), fontSize = size.sp,
    lineHeight = (size * lh).sp, letterSpacing = track.em, color = Tun,
)

// ─── Material-тема ───
@Composable
fun ValdevikTheme(content: @Composable () -> Unit) {
    // Default Material typography is the source of the sizes and spacing, which g() keeps while
    // changing only the font family.
    val typography = Typography()
    /** Все стили Material Typography → Golos. */
    fun g(style: TextStyle) = style.copy(fontFamily = Golos)
    // Only the listed colour roles are overridden, and the rest keep their lightColorScheme
    // defaults. surfaceContainerHigh is set to white to match surface.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Accent,
            onPrimary = Color.White,
            secondary = Kok,
            background = Glacier,
            onBackground = Tun,
            surface = Color.White,
            onSurface = Tun,
            onSurfaceVariant = Muted,
            error = Kyzyl,
            outline = Line,
            surfaceContainerHigh = Color.White,
        ),
        typography = Typography(
            g(typography.displayLarge), g(typography.displayMedium), g(typography.displaySmall),
            g(typography.headlineLarge), g(typography.headlineMedium), g(typography.headlineSmall),
            g(typography.titleLarge), g(typography.titleMedium), g(typography.titleSmall),
            g(typography.bodyLarge), g(typography.bodyMedium), g(typography.bodySmall),
            g(typography.labelLarge), g(typography.labelMedium), g(typography.labelSmall),
        ),
        content = content,
    )
}
