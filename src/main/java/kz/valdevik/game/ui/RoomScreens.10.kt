package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.tr

// Strip with the duel opponent's avatar, name, status and a mini grid of their guess rows.
@Composable
private fun DuelStrip(state: RoomState?) {
    // The first entry not marked me. Null when state is null or nobody else is playing, so
    // fallbacks below apply.
    val opponent = state?.playing?.firstOrNull { !it.me }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AvatarBubble(opponent?.avatar ?: "\uD83E\uDD8A", 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                opponent?.name ?: tr("Соперник", "Қарсылас"),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = Type.small
            )
            Text(
                when {
                    opponent == null -> ""
                    opponent.status == "left" -> tr("вышел из дуэли", "дуэльден шықты")
                    opponent.won -> tr("угадал с ${opponent.attempts}-й попытки!", "${opponent.attempts}-әрекетте тапты!")
                    opponent.done -> tr("не угадал", "таппады")
                    else -> tr("попыток: ${opponent.attempts} из 6", "әрекет: ${opponent.attempts} / 6")
                },
                style = Type.caption,
                color = if (opponent?.won == true) danger else muted
            )
        }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Always draws a fixed 6×5 grid, whatever the opponent's rows hold. Missing rows,
            // short rows and a null opponent fill their cells with the empty line colour.
            for (r in 0 until 6) {
                val row = opponent?.rows?.getOrNull(r)
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (i in 0 until 5) {
                        // Only 'c', 'p' and 'a' map to tile colours. Null or any other char falls
                        // to line.
                        val c = row?.getOrNull(i)
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(
                                    when (c) {
                                        'c' -> tileCorrect
                                        'p' -> tilePresent
                                        'a' -> tileAbsent
                                        else -> line
                                    }
                                )
                        )
                    }
                }
            }
        }
    }
}
