package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.SeaBoard

/**
 * Int callback that passes its captured board, states and model, with the received value last, to
 * seaScreensLambda2.
 */
class SeaScreensLambda2(
    private val `$board`: SeaBoard,
    private val `$state`: MutableIntState,
    private val `$model`: GameViewModel,
    private val `$difficulty`: Difficulty,
    private val `$selected`: MutableState<Ship?>,
    private val `$hover`: MutableState<Sel?>,
    private val `$result`: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        seaScreensLambda2(`$board`, `$state`, `$model`, `$difficulty`, `$selected`, `$hover`, `$result`, value)
    }
}
