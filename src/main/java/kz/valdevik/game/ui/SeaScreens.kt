package kz.valdevik.game.ui

import androidx.compose.ui.graphics.Color
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.tr

/**
 * Ten letters with Й left out after И.
 */
private const val LETTERS = "АБВГДЕЖЗИК"
private val Water = Color(0xFFDDEFF7)
private val ShipColor = Color(0xFF5F7FA0)
private val HitColor = Color(0xFFE5483C)
private val KillColor = Color(0xFF8E1F17)

private val REACTIONS = listOf("👍", "😮", "😅", "🔥", "🤝")

/**
 * The when has no else, so a new Difficulty value will not compile until it gets a hint here.
 */
fun botHint(d: Difficulty) = when (d) {
    Difficulty.EASY -> tr("Компьютер стреляет наугад", "Компьютер кездейсоқ атады")
    Difficulty.MEDIUM -> tr("Добивает раненые корабли", "Жараланған кемелерді түбіне жеткізеді")
    Difficulty.HARD -> tr("Ищет корабли по схеме и добивает", "Кемелерді жүйемен іздеп, түбіне жеткізеді")
}
