package kz.valdevik.game.ui

import androidx.compose.runtime.DisposableEffectResult
import kz.valdevik.game.data.GameViewModel

class SeaOnlineDisposeEffect(private val vm: GameViewModel) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, clearing the in-game flag.
     */
    override fun dispose() { vm.inSeaGame = false }
}
