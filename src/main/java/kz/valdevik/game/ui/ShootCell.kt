package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.GameViewModel
import org.json.JSONObject

internal suspend fun shootCell(vm: GameViewModel, game: Int, cell: Int, st: MutableState<JSONObject?>, sending: MutableState<Boolean>) {
    vm.sea("shoot", JSONObject().put("game", game).put("cell", cell))
    // Refetches state after the shot; a null reply leaves st unchanged, sending still clears.
    vm.sea("state", JSONObject().put("game", game))?.json?.let { st.value = it }; sending.value = false
}
