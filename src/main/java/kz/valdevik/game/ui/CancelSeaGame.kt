package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import org.json.JSONObject

internal suspend fun cancelSeaGame(vm: GameViewModel, game: Int, onExit: () -> Unit) {
    // onExit runs only after the cancel request returns, whatever its reply.
    vm.sea("cancel", JSONObject().put("game", game)); onExit()
}
