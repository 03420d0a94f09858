package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import kz.valdevik.game.data.GameViewModel

/**
 * No-argument callback that passes the captured scope, state, model, index and message to
 * seaScreensLambda26.
 */
class SeaScreensLambda26(
    private val `$scope`: CoroutineScope,
    private val `$state`: MutableState<Int>,
    private val `$model`: GameViewModel,
    private val `$index`: Int,
    private val `$message`: MutableState<String?>
) : Function0<Unit> {
    override fun invoke() {
        seaScreensLambda26(`$scope`, `$state`, `$model`, `$index`, `$message`)
    }
}
