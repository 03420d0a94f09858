package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.tr

// Leaderboard footer item: the player's own row when ranked below the top 50,
// a hint when not ranked at all, then the total player count.
private class LeaderboardStatusSlot(
    private val lb: Leaderboard,
    private val gameState: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // let returns Unit here, never null, so the hint shows only when me is null; ranks 1–50
        // add nothing.
        lb.me?.let { me ->
            if (me.rank > 50) {
                Text(
                    tr("Твоё место", "Сенің орның"),
                    modifier = Modifier.padding(top = 10.dp, bottom = 4.dp),
                    color = Muted,
                    style = Type.caption,
                )
                // Summit styling applies only when the game state is exactly "summit".
                PlayerRow(me, gameState.value == "summit")
            }
        } ?: Text(
            tr("Сыграй в этом режиме, чтобы попасть в таблицу.", "Кестеге ену үшін осы режимде ойна."),
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            color = Muted,
            textAlign = TextAlign.Center,
            style = Type.small,
        )
        // The total count shows in every case, ranked or not.
        Text(
            tr("Всего игроков: " + lb.players, "Барлық ойыншы: " + lb.players),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            color = Muted,
            textAlign = TextAlign.Center,
            style = Type.caption,
        )
        Spacer(Modifier.height(110.dp))
    }
}
