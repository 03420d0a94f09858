package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import kz.valdevik.game.data.GameViewModel

/**
 * Same captures as SeaScreensLambda26, with the received Int appended last for seaScreensLambda27.
 */
class SeaScreensLambda27(
    private val `$scope`: CoroutineScope,
    private val `$state`: MutableState<Int>,
    private val `$model`: GameViewModel,
    private val `$index`: Int,
    private val `$message`: MutableState<String?>
) : (Int) -> Unit {
    override fun invoke(it: Int) {
        seaScreensLambda27(`$scope`, `$state`, `$model`, `$index`, `$message`, it)
    }
}
