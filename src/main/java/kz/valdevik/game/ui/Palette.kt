/*
 * Gives the screens lower-case names for the palette colours and fonts. Most map one-to-one to a
 * capitalised value; onAccent is plain white, and tileFill reuses Surface.
 */
package kz.valdevik.game.ui

import androidx.compose.ui.graphics.Color

// Имена, под которыми палитру читают экраны
val bg = Bg
val surface = Surface
val ink = Ink
val muted = Muted
val primary = Primary
val accent = Accent
val accentSoft = AccentSoft
val success = Success
val danger = Danger
val coin = Coin
val coinInk = CoinInk
val trail = Trail
val line = Line
val purple = Purple
val onAccent = Color.White
val tileCorrect = TileCorrect
val tilePresent = TilePresent
val tilePresentInk = TilePresentInk
val tileAbsent = TileAbsent
val tileBorder = TileBorder
val tileFill = Surface
val keyDefaultBg = KeyBg
val golos = Golos
val tabular = Tabular
