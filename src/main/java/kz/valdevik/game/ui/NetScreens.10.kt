package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.Prize
import kz.valdevik.game.data.tr

/**
 * Presents a season prize with its coins, gems and a claim button.
 * The dialog can't be dismissed; it closes only through [onClaim].
 */
@Composable
fun PrizeDialog(p: Prize, onClaim: () -> Unit) {
    // The place is clamped into the table's index range, so place 1 reads entry 0, a place at or
    // below zero still gets the first entry, and any place past the table's end gets its last
    // entry instead of throwing.
    val (coins, gems) = kz.valdevik.game.data.SEASON_PRIZES[(p.place - 1).coerceIn(0, kz.valdevik.game.data.SEASON_PRIZES.lastIndex)]
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            PrimaryButton(tr("Забрать награду", "Сыйлықты алу"), Modifier.fillMaxWidth(), onClick = onClaim)
        },
        icon = {
            Text(listOf("👑", "🥈", "🥉").getOrElse(p.place - 1) { "🏅" }, fontSize = 48.sp)
        },
        title = {
            Text(
                when (p.place) {
                    // Every place other than 1 and 2 takes the third-place title, while the icon
                    // falls back to 🏅 only for places outside 1 to 3, so a place 4 prize shows 🏅
                    // under a third-place heading.
                    1 -> tr("Поздравляем, вы Царь горы!", "Құттықтаймыз, сіз Тау патшасысыз!")
                    2 -> tr("Второе место в сезоне!", "Маусымда екінші орын!")
                    else -> tr("Третье место в сезоне!", "Маусымда үшінші орын!")
                },
                textAlign = TextAlign.Center, style = Type.title
            )
        },
        text = {
            Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    tr(
                        "Сезон «${monthName(p.month)}»: каждый день без пропусков и ${p.seasonCoins} монет за игры.",
                        "«${monthName(p.month)}» маусымы: бір күн өткізбей, ойындардан ${p.seasonCoins} тиын."
                    ),
                    textAlign = TextAlign.Center, style = Type.body
                )
                Spacer(Modifier.height(14.dp))
                Text(tr("Награда", "Сыйлық"), style = Type.caption, color = muted)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GameIcon(GameIcons.coin, coin, 22.dp)
                    Text(" +$coins", style = Type.heading.merge(tabular))
                    Spacer(Modifier.width(16.dp))
                    GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp)
                    Text(" +$gems", style = Type.heading.merge(tabular))
                }
                // The avatar note appears only for first place; other places show coins and gems
                // alone.
                if (p.place == 1) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        tr("И аватар 👑 «Царь горы» — его нельзя купить.",
                            "Және 👑 «Тау патшасы» аватары — оны сатып алу мүмкін емес."),
                        style = Type.small, color = accent, textAlign = TextAlign.Center
                    )
                }
            }
        },
        containerColor = Color.White
    )
}
