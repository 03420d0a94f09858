package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState

import kz.valdevik.game.data.GameViewModel

import org.json.JSONObject

suspend fun cancelSeaLobbyWait(vm: GameViewModel, pending: Pair<Int, String>, waiting: MutableState<Pair<Int, String>?>) {
    // Reply is not checked; waiting is cleared even if cancel fails.
    vm.sea("cancel", JSONObject().put("game", pending.first))
    waiting.value = null
}
