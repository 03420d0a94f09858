package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.GameViewModel
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun placeFleet(vm: GameViewModel, game: Int, myFleet: MutableState<List<List<Int>>>, sending: MutableState<Boolean>) {
    // Each ship's cell list becomes a nested JSON array, e.g. [[0,1],[20]].
    val arr = JSONArray(myFleet.value.map { JSONArray(it) })
    vm.sea("place", JSONObject().put("game", game).put("ships", arr)); sending.value = false
}
