package kz.valdevik.game.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.LbEntry

// Row content for each leaderboard entry; the selected game decides the summit styling.
class LeaderboardEntryItem(
    private val items: List<LbEntry>,
    private val gameState: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Reading the state during composition means switching to or from "summit" restyles every
        // row.
        PlayerRow(items[index], gameState.value == "summit")
    }
}
