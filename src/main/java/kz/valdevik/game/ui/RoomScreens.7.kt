package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

private fun roomWaitingLambda(scope: CoroutineScope, model: GameViewModel, value: Int) {
    scope.launch(block = roomWaitingBlock(model, value))
}

@Composable
private fun Scoreboard(state: RoomState, compact: Boolean) {
    // Players who left go last; the rest by score, highest first.
    val sorted = state.playing.sortedWith(compareBy<RoomPlayer> { it.status == "left" }.thenByDescending { it.score })
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 6.dp),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Surface).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Rank is the position after sorting, so players who left are numbered too, and tied
        // scores get consecutive ranks in their order in playing, since sortedWith is stable.
        sorted.forEachIndexed { index, p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((index + 1).toString(), style = Type.small.merge(Tabular), fontWeight = FontWeight.Black, modifier = Modifier.width(18.dp)); AvatarBubble(p.avatar, size = if (compact) 26.dp else 34.dp); Spacer(Modifier.width(8.dp))
                // The weighted name takes the leftover width and stays on one line, so long names
                // cannot push the step and score columns off the row.
                Text(p.name + if (p.me) tr(" (ты)", " (сен)") else "", fontWeight = if (p.me) FontWeight.Black else FontWeight.SemiBold, style = Type.small, maxLines = 1, modifier = Modifier.weight(1f))
                // A player who left shows that status even if done is set.
                val stepTxt = if (p.status == "left") tr("вышел", "шықты") else if (p.done) "✓" else "${p.step}/10"
                Text(stepTxt, style = Type.caption.merge(Tabular), color = Muted)
                // Fixed-width, end-aligned tabular digits keep scores lined up across rows.
                Spacer(Modifier.width(10.dp)); Text(p.score.toString(), style = Type.bodyStrong.merge(Tabular), modifier = Modifier.width(48.dp), textAlign = TextAlign.End)
            }
        }
    }
}
