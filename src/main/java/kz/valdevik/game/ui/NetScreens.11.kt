package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

fun monthName(s: String?, genitive: Boolean = false): String {
    s ?: return ""
    val names = if (genitive) MONTHS_RU_GENITIVE else MONTHS_RU
    fun pretty(ym: String): String {
        val p = ym.split("-")
        val y = p[0]
        val m = (p.getOrNull(1)?.toIntOrNull() ?: 1)
        // A month outside 1..12 gives an empty name, leaving just " YYYY".
        return "${names.getOrElse(m - 1) { "" }} $y"
    }
    if (s.length == 7) return pretty(s)
    if (s.length == 10) {
        val ym = s.substring(0, 7)
        // The day is parsed as an integer, which drops the leading zero ("05" becomes 5). An
        // unparseable day falls back to 1.
        val d = s.substring(8, 10).toIntOrNull() ?: 1
        // The genitive form gives the day and the month name with no year. Otherwise the day is
        // followed by "Month YYYY".
        return "$d ${if (genitive) names.getOrElse((ym.substring(5,7).toIntOrNull() ?: 1) - 1) { "" } else pretty(ym)}"
    }
    // Strings that are neither "YYYY-MM" nor "YYYY-MM-DD" are returned unchanged.
    return s
}

/** Плашка сезона месяца: сколько дней учтено,
 *  заморозки — и кнопка в лавку, если слотов осталось. */
@Composable
fun SeasonStatusCard(vm: GameViewModel, onShop: () -> Unit) {
    // With no season or no calendar, the card renders nothing.
    val season = vm.season ?: return
    val cal = season.calendar ?: return
    // Full, repaired and frozen days all count toward the tally. Playable days are every day
    // except "off". For example, 3 counted out of 20 playable shows "3 of 20".
    val counted = cal.days.count { it.status == "full" || it.status == "repaired" || it.status == "frozen" }
    val playable = cal.days.count { it.status != "off" }
    val missed = cal.days.count { it.status == "missed" }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(surface).padding(16.dp)) {
        Text(tr("Мои дни: ${monthName(season.month)}", "Менің күндерім: ${monthName(season.month)}"), style = Type.title)
        Text(
            tr("Засчитано $counted из $playable. Каждый день на горе — 5 игр, и на нём появится галочка.",
               "$playable күннің $counted-і есептелді. Таудағы әр күн — 5 ойын, сонда белгі пайда болады."),
            color = muted, style = Type.small
        )
        // Even one missed day shows the title warning.
        if (missed > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                tr("Есть пропуски — в этом месяце титул Царя горы уже не получить.",
                   "Өткізілген күн бар — бұл айда Тау патшасы атағын алу мүмкін емес."),
                color = danger, style = Type.small, fontWeight = FontWeight.SemiBold
            )
        }
        if (cal.needToday > 0) {
            Spacer(Modifier.height(4.dp))
            Text(
                tr("Вчера пропуск. Сыграй сегодня ${cal.needToday} игр, и вчерашний день засчитается. " +
                   "Отыгрышей в этом месяце: ${cal.repairsLeft}.",
                   "Кеше өткізіп алдың. Бүгін ${cal.needToday} ойын ойнасаң, кешегі күн есептеледі. " +
                   "Осы айдағы қалпына келтіру: ${cal.repairsLeft}."),
                color = Color(0xFFB7791F), style = Type.small, fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                tr("❄️ Заморозок: ${cal.freezesHeld} из ${cal.maxFreezes}. Закроет пропуск, если купить заранее.",
                   "❄️ Мұздату: ${cal.freezesHeld} / ${cal.maxFreezes}. Алдын ала алсаң, өткізген күнді жабады."),
                modifier = Modifier.weight(1f), color = muted, style = Type.caption
            )
            // The shop button appears only while a freeze slot is still free.
            if (cal.freezesHeld < cal.maxFreezes) {
                Box(
                    modifier = Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(12.dp))
                        .pressable(onClick = onShop).padding(horizontal = 8.dp),
                    contentAlignment = Alignment.Center
                ) { Text(tr("В лавку", "Дүкенге"), color = accent, fontWeight = FontWeight.SemiBold, style = Type.small) }
            }
        }
    }
}
