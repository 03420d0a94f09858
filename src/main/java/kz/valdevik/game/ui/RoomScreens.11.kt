package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.tr

// Waiting view after the local player has finished: a spinner, a status line with the
// remaining time, and the scoreboard (quiz rooms) or the duel strip (other rooms).
@Composable
private fun RoomWaitOthers(state: RoomState) {
    Column(Modifier.fillMaxSize().background(Bg).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // With Top arrangement, this spacer is what moves the spinner down from the edge.
        Spacer(Modifier.height(40.dp))
        CircularProgressIndicator(color = Accent)
        Spacer(Modifier.height(12.dp))
        Text(tr("Ты закончил. Ждём остальных…", "Сен аяқтадың. Басқаларды күтеміз…"),
            style = Type.heading,
            textAlign = TextAlign.Center)
        // The wording presents state.seconds as an upper bound on the remaining wait, not an exact
        // countdown.
        Text(tr("Ещё не больше ${state.seconds} с", "Ең көбі ${state.seconds} с"),
            color = Muted, style = Type.small.merge(Tabular))
        Spacer(Modifier.height(16.dp))
        // Only the exact, case-sensitive kind "quiz" shows the scoreboard; every other value,
        // including an empty string, falls through to the duel strip.
        if (state.kind == "quiz") Scoreboard(state, false) else DuelStrip(state)
    }
}
