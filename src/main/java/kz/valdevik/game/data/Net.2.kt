package kz.valdevik.game.data

import org.json.JSONArray
import org.json.JSONObject

const val SERVER_URL = "https://game-server.example"

/**
 * Shared by the "top" rows and the "me" row; the JSON keys "full_days", "missed" and "today" feed
 * differently named fields.
 */
private fun parseLbEntry(o: JSONObject) = LbEntry(
    rank = o.optInt("rank"), name = o.optString("name"), avatar = o.optString("avatar", "🦊"),
    points = o.optInt("points"), games = o.optInt("games"), wins = o.optInt("wins"),
    level = o.optInt("level"), me = o.optBoolean("me", false),
    longestStreak = o.optInt("full_days"),
    missedDays = o.optInt("missed"), todayPoints = o.optInt("today"),
)

/**
 * Missing numbers read as 0, missing arrays as empty lists and missing objects as null, but a
 * non-object element inside an array throws JSONException.
 */
fun parseLeaderboard(j: JSONObject) = Leaderboard(
    top = j.optJSONArray("top")?.let { a -> (0 until a.length()).map { parseLbEntry(a.getJSONObject(it)) } } ?: emptyList(),
    me = j.optJSONObject("me")?.let(::parseLbEntry),
    players = j.optInt("players"),
    month = j.optString("month"),
    daysLeft = j.optInt("days_left"),
    champion = j.optJSONObject("king")?.let { c ->
        King(c.optString("month"), c.optInt("id", 0), c.optString("name"),
            c.optString("avatar", "🦊"), c.optInt("coins"), c.optBoolean("me", false))
    },
    myPrize = j.optJSONObject("my_prize")?.let {
        Prize(it.optString("month"), it.optInt("place"), it.optInt("coins"))
    },
    calendar = j.optJSONObject("calendar")?.let { c ->
        SeasonCalendar(
            days = c.optJSONArray("days")?.let { a -> (0 until a.length()).map { e -> val d = a.getJSONObject(e); CalDay(d.optInt("day"), d.optInt("n"), d.optString("s")) } } ?: emptyList(),
            needToday = c.optInt("need_today"), repairsLeft = c.optInt("repairs_left"),
            freezesHeld = c.optInt("freezes_held"), maxFreezes = j.optInt("max_freezes", 2),
        )
    },
)
