package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import org.json.JSONObject

// Asks the server to start the given room.
internal suspend fun startRoom(m: GameViewModel, roomId: Int) {
    // The room id is sent under the "room" key of the JSON payload.
    m.room("start", JSONObject().put("room", roomId))
}
