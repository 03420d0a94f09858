package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.tr

@Composable
fun SummitCard(vm: GameViewModel, onOpenRating: () -> Unit) {
    var data by remember { mutableStateOf<Leaderboard?>(null) }
    var failed by remember { mutableStateOf(false) }
    // The key is Unit, so the loop starts once when the card enters composition. Leaving
    // composition cancels it at the delay, and a later return starts it again from an empty board.
    LaunchedEffect(Unit) {
        // Reload the monthly board once a minute; a failed fetch keeps the last loaded board.
        while (true) {
            val lb = vm.loadLeaderboard("month", "summit")
            // This is reassigned on every pass, so one successful fetch clears the flag set by an
            // earlier failure.
            failed = lb == null
            if (lb != null) data = lb
            delay(60_000)
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(surface)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(tr("Царь горы", "Тау патшасы"), style = Type.title)
                data?.let { lb ->
                    Text(tr("Сезон: ${monthName(lb.month)}, осталось ${lb.daysLeft} дн.", "Маусым: ${monthName(lb.month)}, ${lb.daysLeft} күн қалды"), color = muted, style = Type.caption)
                }
            }
            // The minimum height keeps the tap target at 44dp even though the label is small text.
            Box(
                modifier = Modifier
                    .heightIn(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .pressable(onClick = onOpenRating)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(tr("Весь рейтинг", "Бүкіл рейтинг"), color = accent, fontWeight = FontWeight.SemiBold, style = Type.small)
            }
        }
        Spacer(Modifier.height(4.dp))
        Text(
            tr(
                "5 игр каждый день без пропусков и больше всех монет за месяц.",
                "Күн сайын 5 ойын, бір күн өткізбей, айдағы ең көп тиын."
            ),
            color = muted, style = Type.small
        )
        Spacer(Modifier.height(8.dp))
        val lb = data
        when {
            // The failure text shows only while no board has ever loaded. Once a board is shown,
            // later failures keep it on screen with no error line.
            lb == null && failed -> Text(tr("Сервер не отвечает. Рейтинг появится, когда связь восстановится.", "Сервер жауап бермейді. Байланыс қалпына келгенде рейтинг шығады."), color = muted, style = Type.small)
            // The spinner covers the first fetch, before it has either returned a board or failed.
            lb == null -> CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally).size(28.dp), color = accent)
            lb.top.isEmpty() -> Text(tr("В этом месяце ещё никто не играл. Вершина свободна.", "Бұл айда әлі ешкім ойнамады. Шың бос."), color = muted, style = Type.small)
            else -> {
                // Only the first ten entries are drawn. The separator goes between rows, never
                // above the first one.
                lb.top.take(10).forEachIndexed { index, e ->
                    if (index > 0) Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(bg))
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(10.dp))
                            .background(if (e.me) accentSoft else Color.Transparent)
                            .padding(horizontal = 4.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(modifier = Modifier.width(30.dp), contentAlignment = Alignment.CenterStart) {
                            // A crown only for a first place without missed days.
                            if (e.rank == 1 && e.missed == 0) {
                                Text("👑", fontSize = 18.sp)
                            } else {
                                Text(e.rank.toString(), color = muted, style = Type.bodyStrong.merge(tabular))
                            }
                        }
                        Text(e.avatar, fontSize = 20.sp)
                        Spacer(Modifier.width(8.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                e.name + (if (e.me) tr(" (ты)", " (сен)") else ""),
                                color = if (e.missed > 0) muted else ink,
                                fontWeight = if (e.me) FontWeight.ExtraBold else FontWeight.SemiBold,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = Type.bodyStrong
                            )
                            if (e.missed > 0) {
                                Text(tr("есть пропуски", "өткізген күні бар"), color = danger, style = Type.caption)
                            }
                        }
                        // Entries with missed days get a muted coin, name and score, matching the
                        // "missed days" caption under the name.
                        GameIcon(GameIcons.coin, if (e.missed > 0) muted else Color(0xFFD99A0B), 16.dp)
                        Spacer(Modifier.width(4.dp))
                        Text(
                            e.points.toString(),
                            modifier = Modifier.semantics { contentDescription = amountText(e.points, coins = true) },
                            color = if (e.missed > 0) muted else ink,
                            fontWeight = FontWeight.ExtraBold,
                            style = Type.bodyStrong.merge(tabular)
                        )
                    }
                }
                // Ranks 1–10 already appear in the list above and are highlighted there, so the
                // extra line is only for a player outside that range.
                lb.me?.let { me ->
                    if (me.rank > 10) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            tr("Ты на ${me.rank} месте, ", "Сен ${me.rank}-орындасың, ") + amountText(me.points, coins = true),
                            color = accent, fontWeight = FontWeight.Bold, style = Type.small
                        )
                    }
                }
            }
        }
    }
}
