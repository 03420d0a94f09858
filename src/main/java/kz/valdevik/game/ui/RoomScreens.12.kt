package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.tr

// --- Экран окончания ----------------------------------------------------------

@Composable
private fun RoomResults(state: RoomState, reward: Reward?, onPlayAgain: () -> Unit, onBackToGames: () -> Unit) {
    val me = state.me
    // Place 0 sorts after every real place, as if it were 99. sortedBy is stable, so players with
    // equal places keep their order from state.playing.
    val ranked = state.playing.sortedBy { if (it.place == 0) 99 else it.place }
    // Empty unless this is wordle and the payload carries the word. The ?: covers a missing
    // payload object.
    val word = if (state.kind == "wordle") (state.j.optJSONObject("payload")?.optString("word") ?: "") else ""
    // Слово не угадал никто — ничья.
    val nobodyWon = state.kind == "wordle" && ranked.none { it.won }
    // The draw check comes first, so a draw title replaces any place, even first. With no me, the
    // place shows as "—".
    val title = when {
        nobodyWon -> tr("Ничья: слово не угадал никто", "Тең: сөзді ешкім таппады")
        me?.place == 1 -> tr("Победа!", "Жеңіс!")
        else -> tr("${me?.place ?: "—"}-е место", "${me?.place ?: "—"}-орын")
    }
    val emoji = when {
        nobodyWon -> "🤝"
        me?.place == 1 -> "🏆"
        me?.place == 2 -> "🥈"
        me?.place == 3 -> "🥉"
        else -> "💪"
    }

    Column(
        modifier = Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(emoji, fontSize = 64.sp)
        Text(title, style = Type.title, textAlign = TextAlign.Center)
        // The word is revealed only when somebody guessed it.
        if (word.isNotEmpty() && state.kind == "wordle" && !nobodyWon) {
            Text(tr("Слово: $word", "Сөз: $word"), color = muted, style = Type.body)
        }

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
        ) {
            ranked.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    val medal = when (p.place) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "  ${p.place}" }
                    // The fixed width keeps avatars lined up whether the cell shows a medal or a
                    // number.
                    Text(medal, fontSize = 20.sp, modifier = Modifier.width(34.dp))
                    AvatarBubble(p.avatar, 36.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        p.name + if (p.me) tr(" (ты)", " (сен)") else "",
                        maxLines = 1, modifier = Modifier.weight(1f), style = Type.bodyStrong,
                    )
                    // A player who left shows that instead of a result. Only quiz reports points;
                    // every other kind is judged by won and attempts.
                    val detail = when {
                        p.status == "left" -> tr("вышел", "шықты")
                        state.kind == "quiz" -> tr("${p.score} очк.", "${p.score} ұпай")
                        p.won -> tr("с ${p.attempts}-й", "${p.attempts}-әрекет")
                        else -> tr("не угадал", "таппады")
                    }
                    Text(detail, style = Type.small.merge(tabular), fontWeight = FontWeight.Bold)
                }
            }
        }

        // Coins are always shown, even +0. Gems appear only when above zero.
        if (reward != null) {
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp)
                Text(" +${reward.coins}", style = Type.title.merge(tabular))
                if (reward.gems > 0) {
                    Spacer(Modifier.width(16.dp))
                    GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp)
                    Text(" +${reward.gems}", style = Type.title.merge(tabular))
                }
            }
        }

        Spacer(Modifier.height(20.dp))
        PrimaryButton(tr("Сыграть ещё", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onPlayAgain)
        Spacer(Modifier.height(10.dp))
        SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onBackToGames)
    }
}
