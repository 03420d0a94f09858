package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.LbEntry
import kz.valdevik.game.data.tr

// Строка рейтинга: место, аватар, имя с прогрессом и очки или монеты
@Composable
private fun PlayerRow(entry: LbEntry, coins: Boolean = false) {
    // The merged semantics make a screen reader announce the row as one phrase instead of separate
    // texts.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(if (entry.me) accentSoft else surface)
            .border(if (entry.me) 1.5.dp else 0.dp, if (entry.me) accent else Color.Transparent, RoundedCornerShape(16.dp))
            .semantics(mergeDescendants = true) { contentDescription = tr("${entry.rank} место", "${entry.rank}-орын") + ": ${entry.name}" + (if (entry.me) tr(", это ты", ", бұл сен") else "") + ", " + amountText(entry.points, coins) }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("${entry.rank}", color = muted, modifier = Modifier.width(32.dp), style = Type.bodyStrong.merge(tabular))
        AvatarBubble(entry.avatar, 40.dp)
        Spacer(Modifier.width(10.dp))
        // The weighted column takes the leftover width, so a long name is cut with an ellipsis and
        // the amount stays at the end.
        Column(Modifier.weight(1f)) {
            Text(entry.name + if (entry.me) tr(" (ты)", " (сен)") else "", style = Type.bodyStrong, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // When any day is missed, that caption replaces the daily progress and turns
            // danger-coloured.
            Text(if (!coins) tr("Побед: ${entry.wins} из ${entry.games}", "Жеңіс: ${entry.wins} / ${entry.games}")
                 else if (entry.missed > 0) tr("Пропущено дней: ${entry.missed}, вне борьбы за титул", "Өткізілген күн: ${entry.missed}, атаққа таласпайды")
                 else tr("Дней по 5 игр: ${entry.fullDays}, сегодня ${entry.today.coerceAtMost(5)} из 5", "5 ойынды күн: ${entry.fullDays}, бүгін ${entry.today.coerceAtMost(5)} / 5"),
                color = if (coins && entry.missed > 0) danger else muted, style = Type.caption)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${entry.points}", style = Type.heading.merge(tabular), fontWeight = FontWeight.ExtraBold)
            Text(unitWord(entry.points, coins), color = muted, style = Type.caption)
        }
    }
}

// Склонение для очков/монет
public fun unitWord(n: Int, coins: Boolean): String = if (coins)
    /**
     * Kazakh uses one form after any number, so only the Russian text goes through plural.
     */
    tr(plural(n, "монета", "монеты", "монет"), "тиын")
else tr(plural(n, "очко", "очка", "очков"), "ұпай")
private fun plural(n: Int, one: String, few: String, many: String): String {
    val m2 = n % 100; val m = n % 10
    // The 11..14 check must come before the last-digit check, because 11 to 14 end in 1 to 4 but
    // take the "many" form: 21 gives "очко", 23 gives "очка", 12 and 25 give "очков". A negative n
    // keeps its sign under %, so it always gets the "many" form.
    return if (m2 in 11..14) many else when (m) { 1 -> one; in 2..4 -> few; else -> many }
}
public fun amountText(n: Int, coins: Boolean): String = "$n ${unitWord(n, coins)}"
