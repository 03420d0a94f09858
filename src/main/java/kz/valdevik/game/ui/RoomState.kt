package kz.valdevik.game.ui

import org.json.JSONException
import org.json.JSONObject

// Room snapshot parsed from the server's JSON; the raw object is kept as j.
internal class RoomState @Throws(JSONException::class) constructor(val j: JSONObject) {
    /**
     * Absent fields fall back to "", 0 or false instead of throwing.
     */
    val kind = j.optString("kind")
    val state = j.optString("state")
    val title = j.optString("title")
    val lang = j.optString("lang")
    val difficulty = j.optString("difficulty")
    val host = j.optBoolean("host")
    val seconds = j.optInt("seconds")
    val players: List<RoomPlayer>

    init {
        // A missing "players" key gives an empty list; a non-object entry makes getJSONObject
        // throw JSONException, hence the constructor's declaration.
        val arr = j.optJSONArray("players")
        players = if (arr == null) emptyList()
            else List(arr.length()) { parsePlayer(arr.getJSONObject(it)) }
    }

    /**
     * Null when no player is flagged "me"; if several are flagged, the first wins.
     */
    val me: RoomPlayer? get() = players.firstOrNull { it.me }

    // Players whose status is "joined" or "left"
    val playing: List<RoomPlayer> get() = players.filter { it.status == "joined" || it.status == "left" }

    private fun parsePlayer(o: JSONObject): RoomPlayer {
        val rowsArr = o.optJSONArray("rows")
        val rows = if (rowsArr == null) emptyList()
            else List(rowsArr.length()) { rowsArr.optString(it) }
        return RoomPlayer(
            id = o.optInt("id"),
            name = o.optString("name"),
            avatar = o.optString("avatar", "🦊"),
            status = o.optString("status"),
            score = o.optInt("score"),
            done = o.optBoolean("done", false),
            place = o.optInt("place", 0),
            step = o.optInt("step"),
            rows = rows,
            attempts = o.optInt("attempts"),
            won = o.optBoolean("won", false),
            me = o.optBoolean("me", false),
            host = o.optBoolean("host", false),
        )
    }
}
