package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang

// Confirm button of the leave dialog: closes the dialog, ends the round and leaves the screen.
internal class WordleRoundConfirmButton(
    private val duel: DuelHooks?,
    private val vm: GameViewModel,
    private val lang: Lang,
    private val difficulty: Difficulty,
    private val onExit: () -> Unit,
    private val guesses: SnapshotStateList<String>,
    private val confirmLeave: MutableState<Boolean>,
    private val finished: MutableState<Boolean>,
    private val label: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // Both flags are set before recording and onExit, so the dialog is already closed and the
        // round already marked finished whatever onExit does next.
        TextButton(onClick = {
            confirmLeave.value = false
            finished.value = true
            // Only a solo round is recorded here
            if (duel == null) {
                // guesses.size counts the guesses made so far and is 0 when leaving before the
                // first guess.
                vm.finishWordle(lang, difficulty, false, guesses.size)
            }
            onExit()
        }, content = label)
    }
}
