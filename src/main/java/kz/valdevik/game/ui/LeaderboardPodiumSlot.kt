package kz.valdevik.game.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.Leaderboard

// Leaderboard header item: the top three on a podium, or a small gap
// when fewer than three players are ranked.
private class LeaderboardPodiumSlot(
    private val lb: Leaderboard,
    private val gameState: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Only the first three entries go to the podium. With fewer than three, a small gap
        // replaces it, so a partial podium is never drawn.
        if (lb.top.size >= 3) Podium(lb.top.take(3), gameState.value == "summit")
        else Spacer(Modifier.height(8.dp))
    }
}
