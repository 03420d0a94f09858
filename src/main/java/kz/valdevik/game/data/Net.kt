/*
 * Wraps the game server's JSON-over-HTTP API in suspend functions and turns leaderboard replies
 * into data objects. Each public endpoint funnels into the private call, which builds the request,
 * adds an optional bearer token and JSON body, and returns the status code with any parsed JSON
 * object as HttpResult. parseLeaderboard maps a leaderboard reply onto Leaderboard, LbEntry, King,
 * Prize and SeasonCalendar, using defaults for absent fields. No state is shared between calls,
 * since each opens and disconnects its own connection.
 */
package kz.valdevik.game.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Net {
    // Любая ошибка сети или разбора даёт HttpResult(-1, null).
    private suspend fun call(method: String, path: String, body: JSONObject?, token: String?): HttpResult =
        withContext(Dispatchers.IO) {
            // Connecting, writing the body and reading the reply all sit inside this try, so an
            // exception at any of those steps becomes the failure result below.
            try {
                // The host is SERVER_URL, so path must start with "/" and carry any query string
                // already encoded.
                val conn = (URL(SERVER_URL + path).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    // Both limits are in milliseconds, so a silent server fails after about 8 s on
                    // connect or on each blocked read.
                    connectTimeout = 8000
                    readTimeout = 8000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("X-Valdevik-Client", "valdevik-android-1")
                    if (token != null) setRequestProperty("Authorization", "Bearer $token")
                    // doOutput has to be true before outputStream is opened; only the GET
                    // leaderboard request passes a null body.
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        // Kotlin's toByteArray encodes as UTF-8, matching the charset in the
                        // header above.
                        outputStream.use { it.write(body.toString().toByteArray()) }
                    }
                }
                // Reading responseCode sends the request and blocks until the status line arrives.
                val code = conn.responseCode
                // Non-2xx replies carry their body on errorStream, which can be null, hence the
                // safe calls on the next line.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                conn.disconnect()
                // A body that is not a JSON object (empty, an array, plain text) keeps the real
                // status code but gives null JSON, so only thrown exceptions produce -1.
                HttpResult(code, text?.let { runCatching { JSONObject(it) }.getOrNull() })
            } catch (e: Exception) {
                HttpResult(-1, null)
            }
        }

    /**
     * No token is sent here, because registration runs before the client has one.
     */
    suspend fun register(name: String, email: String, avatar: String, recovery: String): HttpResult =
        call("POST", "/api/register",
            JSONObject().put("name", name).put("email", email).put("avatar", avatar).put("recovery", recovery), null)

    suspend fun result(token: String, body: JSONObject): HttpResult =
        call("POST", "/api/result", body, token)

    // Комнаты.
    suspend fun room(token: String, action: String, body: JSONObject): HttpResult =
        call("POST", "/api/room/$action", body, token)

    /**
     * lang and difficulty go in the POST body rather than the query string.
     */
    suspend fun links(token: String, lang: String, difficulty: String): HttpResult =
        call("POST", "/api/links", JSONObject().put("lang", lang).put("difficulty", difficulty), token)

    suspend fun deleteAccount(token: String): HttpResult =
        call("POST", "/api/account/delete", JSONObject().put("confirm", true), token)

    /**
     * With no body given, an empty JSON object "{}" is still sent.
     */
    suspend fun sea(token: String, action: String, body: JSONObject = JSONObject()): HttpResult =
        call("POST", "/api/sea/$action", body, token)

    /** Заморозка серии. */
    suspend fun freeze(token: String): HttpResult =
        call("POST", "/api/freeze", JSONObject(), token)

    suspend fun profile(token: String, name: String, avatar: String, level: Int, streak: Int): HttpResult =
        call("POST", "/api/profile",
            JSONObject().put("name", name).put("avatar", avatar).put("level", level).put("streak", streak), token)

    /** Рейтинг за период и игру. */
    suspend fun leaderboard(token: String?, period: String, game: String): HttpResult =
        call("GET", "/api/leaderboard?period=${URLEncoder.encode(period, "UTF-8")}&game=${URLEncoder.encode(game, "UTF-8")}", null, token)
}

/** The game server; the system property valdevik.server points it elsewhere (a stand-in on this machine). */
val SERVER_URL: String get() = System.getProperty("valdevik.server") ?: "https://game-server.example"

/**
 * Missing numbers read as 0 and missing strings as empty, except avatar, which falls back to a
 * fixed emoji, and me, which falls back to false.
 */
private fun parseLbEntry(o: JSONObject) = LbEntry(
    rank = o.optInt("rank"), name = o.optString("name"), avatar = o.optString("avatar", "🦊"),
    points = o.optInt("points"), games = o.optInt("games"), wins = o.optInt("wins"),
    level = o.optInt("level"), me = o.optBoolean("me", false),
    fullDays = o.optInt("full_days"),
    missed = o.optInt("missed"), today = o.optInt("today"),
)

/**
 * A missing top list gives an empty list, and a missing me, king, my_prize or calendar object
 * gives null, so partial replies still parse.
 */
fun parseLeaderboard(j: JSONObject) = Leaderboard(
    top = j.optJSONArray("top")?.let { a -> (0 until a.length()).map { parseLbEntry(a.getJSONObject(it)) } } ?: emptyList(),
    me = j.optJSONObject("me")?.let(::parseLbEntry),
    players = j.optInt("players"),
    month = j.optString("month"),
    daysLeft = j.optInt("days_left"),
    king = j.optJSONObject("king")?.let { c ->
        King(c.optString("month"), c.optInt("id", 0), c.optString("name"),
            c.optString("avatar", "🦊"), c.optInt("coins"), c.optBoolean("me", false))
    },
    myPrize = j.optJSONObject("my_prize")?.let {
        // place and coins read as 0 when absent.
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
