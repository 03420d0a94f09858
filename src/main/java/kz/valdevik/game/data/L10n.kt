/*
 * Keeps the UI language in Compose state. tr returns Kazakh for KZ and Russian otherwise.
 */
package kz.valdevik.game.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object L10n {
    var lang by mutableStateOf(UiLang.RU)
}

fun tr(ru: String, kz: String): String =
    if (L10n.lang == UiLang.KZ) kz else ru
