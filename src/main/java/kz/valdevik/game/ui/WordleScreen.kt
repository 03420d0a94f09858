package kz.valdevik.game.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang

@Composable
fun WordleScreen(vm: GameViewModel, lang: Lang, difficulty: Difficulty, onExit: () -> Unit, onNoEnergy: () -> Unit, hooks: DuelHooks? = null) {
    // Counter exists only to key the round below.
    var round by remember { mutableIntStateOf(0) }
    // Each new round value restarts the round with fresh remembered state.
    key(round) {
        val playAgain = remember(vm, onNoEnergy) {
            {
                // Only a successful startGame advances the round and resets its state; on failure
                // the current round stays on screen and onNoEnergy runs instead.
                if (vm.startGame()) round++ else onNoEnergy()
            }
        }
        WordleRound(vm, lang, difficulty, onExit, hooks, playAgain)
    }
}

private const val MAX_TRIES = 6
private const val WORD_LEN = 5
private const val FLIP_TIME = 420
private const val FLIP_STEP = 250L
