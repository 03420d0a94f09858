package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.tr

/** Amount text with an optional coin icon in front; digits use tabular figures. */
@Composable
private fun Amount(amount: Int, coins: Boolean, style: TextStyle, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (coins) {
            GameIcon(GameIcons.coin, Color(0xFFD99A0B), size = 14.dp)
            Spacer(Modifier.width(3.dp))
        }
        Text(amountText(amount, coins), style = style.merge(tabular), color = color)
    }
}

fun monthName(key: String, nominative: Boolean = true): String {
    // Expects a key like "2024-03": the number after the first '-' becomes a zero-based index, so
    // "03" gives 2, "март" or "наурыз". With no parsable number, the key comes back unchanged. The
    // number must be 1..12.
    val idx = key.substringAfter('-').toIntOrNull()?.minus(1) ?: return key
    // Non-nominative forms are the prepositional case ("в марте"). Kazakh has one list and ignores
    // this flag.
    val ru = if (nominative)
        listOf("январь", "февраль", "март", "апрель", "май", "июнь",
            "июль", "август", "сентябрь", "октябрь", "ноябрь", "декабрь")
    else listOf("январе", "феврале", "марте", "апреле", "мае", "июне",
        "июле", "августе", "сентябре", "октябре", "ноябре", "декабре")
    val kk = listOf("қаңтар", "ақпан", "наурыз", "сәуір", "мамыр",
        "маусым", "шілде", "тамыз", "қыркүйек", "қазан", "қараша", "желтоқсан")[idx]
    return tr(ru[idx], kk)
}

@Composable
private fun SummitRules(lb: Leaderboard?) {
    val month = lb?.month?.let { monthName(it) } ?: "этот месяц"
    // The days-left sentence is added only once a leaderboard is loaded.
    val ru = "Сезон: $month. Каждый день сыграй 5 игр. Кто не пропустит ни одного дня и наберёт больше всех монет, " +
        "станет Царём горы. Итоги 1-го числа." + (lb?.let { " До конца сезона: ${it.daysLeft} дн." } ?: "")
    // Each language keeps its own fallback for a missing month.
    val kk = "Маусым: " + (lb?.month?.let { monthName(it) } ?: "осы ай") +
        ". Күн сайын 5 ойын ойна. Бір күнді де өткізбей, ең көп тиын жинаған адам Тау патшасы атанады. " +
        "Қорытынды айдың 1-күні." + (lb?.let { " Маусымның соңына дейін: ${it.daysLeft} күн." } ?: "")
    Text(tr(ru, kk), style = Type.small, color = muted, modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
}
