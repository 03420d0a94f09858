package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState

import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.SeaBoard

/**
 * No-argument callback that passes the confirm action, states, model, difficulty and board to
 * seaScreensLambda4 in order.
 */
class SeaScreensLambda4(
    private val `$onConfirm`: () -> Unit,
    private val `$state`: MutableState<Int>,
    private val `$model`: GameViewModel,
    private val `$difficulty`: Difficulty,
    private val `$board`: SeaBoard,
    private val `$state1`: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        seaScreensLambda4(`$onConfirm`, `$state`, `$model`, `$difficulty`, `$board`, `$state1`)
    }
}
