/*
 * A stand-in for the game server and the update server that the app talks to (data/Net.kt, data/Updater.kt),
 * for tests and local runs; the real servers can't be had here. One plain JDK HttpServer on 127.0.0.1 with
 * a port of its own choosing, keeping everything in memory and computing each reply from what it is sent:
 * accounts, results and the leaderboard with its season calendar, freezes, link cards (links.json beside
 * this file), sea battles, rooms, and the version/download pair for in-app updates.
 * Tests: StubServer.start(), then System.setProperty("valdevik.server", server.url). Alone: main() below.
 */
package kz.valdevik.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import kz.valdevik.game.BuildConfig
import kz.valdevik.game.data.LetterState
import kz.valdevik.game.data.SEASON_PRIZES
import kz.valdevik.game.data.evaluate
import kz.valdevik.game.data.validFleet
import org.json.JSONArray
import org.json.JSONObject

/** An update the version call offers and the download call serves. */
class StubUpdate(val versionCode: Int, val versionName: String, val bytes: ByteArray,
                 val notes: String = "", val notesKz: String = "", val mandatory: Boolean = false)

class StubServer private constructor(private val http: HttpServer) {
    val url = "http://127.0.0.1:${http.address.port}"
    /** Offered by /api/version; null offers the app's own version (nothing newer). */
    @Volatile var update: StubUpdate? = null
    /** The server's clock in epoch ms; tests may move it (e.g. into the next month). */
    @Volatile var clock: () -> Long = { System.currentTimeMillis() }

    private class Err(val code: Int, val error: String) : Exception(error)
    private class Res(val game: String, val won: Boolean, val points: Int, val at: Long)
    private class Account(val id: Int, var email: String, var name: String, var avatar: String,
                          val recovery: String, val created: Long, var token: String) {
        var level = 0; var streak = 0; var seen = 0L
        val results = mutableListOf<Res>()
        val freezes = mutableListOf<Long>() // purchase times, epoch s
    }
    private class Sea(val id: Int, val p: List<Account>, val created: Long) {
        var state = "invite" // invite|declined|expired|cancelled|placing|playing|done
        val ships = arrayOfNulls<List<List<Int>>>(2)
        val shots = List(2) { LinkedHashMap<Int, String>() } // shots[i]: fired by p[i]
        var turn = 0; var since = created; var winner = -1; var reason = ""
        val react = arrayOfNulls<String>(2); val reactTs = LongArray(2)
    }
    private class Member(val acc: Account) {
        var status = "invited"; var done = false; var score = 0; var correct = 0; var answered = 0; var ms = 0L
        var rows = listOf<String>(); var won = false; var place = 0
    }
    private class Room(val id: Int, val kind: String, val host: Account, val title: String, val lang: String,
                       val difficulty: String, val payload: Any, val created: Long) {
        var state = "lobby"; var started = 0L
        val members = LinkedHashMap<Int, Member>()
        val inPlay = mutableSetOf<Int>() // joined when the round began: only they get places
    }

    private val rnd = SecureRandom()
    private val accounts = mutableListOf<Account>()
    private val seas = mutableListOf<Sea>()
    private val rooms = mutableListOf<Room>()
    private val links = JSONObject(StubServer::class.java.getResource("links.json")!!.readText())

    private fun now() = clock()
    private fun today(ms: Long = now()) = Instant.ofEpochMilli(ms).atOffset(ZONE).toLocalDate()
    private fun dayOf(at: Long) = Instant.ofEpochSecond(at).atOffset(ZONE).toLocalDate()

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        var code = 200
        var out: Any = JSONObject()
        try {
            synchronized(this) {
                val path = ex.requestURI.path
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8).let { if (it.isBlank()) JSONObject() else JSONObject(it) }
                val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { t -> accounts.firstOrNull { it.token == t } }
                fun auth() = me ?: throw Err(401, "unauthorized")
                out = when {
                    path == "/api/version" -> version()
                    path == "/api/download" -> update?.bytes ?: placeholder()
                    path == "/api/register" -> register(body)
                    path == "/api/result" -> result(auth(), body)
                    path == "/api/profile" -> profile(auth(), body)
                    path == "/api/leaderboard" -> leaderboard(me, query(ex.requestURI.rawQuery))
                    path == "/api/freeze" -> freeze(auth())
                    path == "/api/links" -> cards(auth(), body)
                    path == "/api/account/delete" -> { if (!body.optBoolean("confirm")) throw Err(400, "confirm"); accounts.remove(auth()); JSONObject() }
                    path.startsWith("/api/sea/") -> sea(auth(), path.removePrefix("/api/sea/"), body)
                    path.startsWith("/api/room/") -> room(auth(), path.removePrefix("/api/room/"), body)
                    else -> throw Err(404, "not_found")
                }
            }
        } catch (e: Err) {
            code = e.code; out = JSONObject().put("error", e.error)
        } catch (e: Exception) {
            code = 400; out = JSONObject().put("error", "bad_request")
        }
        val bytes = if (out is ByteArray) out else out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", if (out is ByteArray) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun query(q: String?) = (q ?: "").split('&').filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    // ---- updates ----

    private fun placeholder() = "Valdevik ${BuildConfig.VERSION_NAME}".toByteArray()

    private fun version(): JSONObject {
        val u = update
        val bytes = u?.bytes ?: placeholder()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        return JSONObject().put("versionCode", u?.versionCode ?: BuildConfig.VERSION_CODE)
            .put("versionName", u?.versionName ?: BuildConfig.VERSION_NAME)
            .put("notes", u?.notes ?: "").put("notes_kz", u?.notesKz ?: "").put("mandatory", u?.mandatory ?: false)
            .put("sha256", sha).put("size", bytes.size)
    }

    // ---- accounts and results ----

    private fun code(n: Int, abc: String) = (1..n).map { abc[rnd.nextInt(abc.length)] }.joinToString("")

    private fun register(b: JSONObject): JSONObject {
        val name = b.optString("name").trim()
        val email = b.optString("email").trim().lowercase()
        if (!EMAIL.matches(email)) throw Err(400, "bad_email")
        if (name.isEmpty() || name.length > 20) throw Err(400, "bad_name")
        val token = code(32, "0123456789abcdef")
        val taken = accounts.firstOrNull { it.email == email }
        val acc = if (taken != null) {
            if (!taken.recovery.replace("-", "").equals(b.optString("recovery").trim().replace("-", ""), ignoreCase = true)) throw Err(409, "email_taken")
            taken.token = token; taken
        } else {
            val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
            Account((accounts.maxOfOrNull { it.id } ?: 0) + 1, email, name, "", code(4, abc) + "-" + code(4, abc), now(), token)
                .also { accounts += it }
        }
        acc.name = name
        acc.avatar = b.optString("avatar").ifBlank { "🦊" }
        return JSONObject().put("token", acc.token).put("recovery", acc.recovery)
    }

    private fun profile(me: Account, b: JSONObject): JSONObject {
        b.optString("name").trim().takeIf { it.isNotEmpty() }?.let { me.name = it.take(20) }
        b.optString("avatar").takeIf { it.isNotEmpty() }?.let { me.avatar = it }
        me.level = b.optInt("level", me.level); me.streak = b.optInt("streak", me.streak)
        return JSONObject().put("recovery", me.recovery)
    }

    /** Points: a won Wordle 10 per unused attempt (60 for the first), other games 60 × correct/total
     *  (30 for a win when there is no total); easy ×0.7, hard ×1.5. */
    private fun result(me: Account, b: JSONObject): JSONObject {
        val game = b.optString("game")
        if (game.isBlank()) throw Err(400, "bad_game")
        val won = b.optBoolean("won")
        val total = b.optInt("total")
        val base = when {
            game.startsWith("wordle_") -> if (won) (7 - b.optInt("attempts").coerceIn(1, 6)) * 10 else 0
            total > 0 -> 60 * b.optInt("correct").coerceIn(0, total) / total
            else -> if (won) 30 else 0
        }
        val factor = when (b.optString("difficulty")) { "easy" -> 0.7; "hard" -> 1.5; else -> 1.0 }
        val points = Math.round(base * factor).toInt()
        me.results += Res(game, won, points, b.optLong("at", now() / 1000).coerceAtMost(now() / 1000))
        return JSONObject().put("points", points)
    }

    private fun inGame(game: String, r: Res) = when (game) {
        "all", "summit" -> true
        "quiz" -> r.game.startsWith("quiz_")
        "puzzles" -> r.game.startsWith("puzzle_")
        "sea" -> r.game.startsWith("sea_")
        else -> r.game == game
    }

    /** A season day's status, from the player's games per day, next-day repairs and held freezes. */
    private class Calendar(val days: List<Pair<Int, String>>, val counts: Map<Int, Int>, val needToday: Int,
                           val repairsLeft: Int, val freezesHeld: Int) {
        val fullDays get() = days.count { it.second in setOf("full", "repaired", "frozen") }
        val missed get() = days.count { it.second == "missed" }
    }

    private fun calendar(a: Account, month: LocalDate, today: LocalDate): Calendar {
        val counts = a.results.map { dayOf(it.at) }.filter { it.withDayOfMonth(1) == month }.groupingBy { it.dayOfMonth }.eachCount()
        val start = today(a.created).let { if (it.withDayOfMonth(1) == month) it.dayOfMonth else 1 }
        val freezes = a.freezes.filter { dayOf(it).withDayOfMonth(1) == month }.sorted().toMutableList()
        var repairs = REPAIRS
        var needToday = 0
        val days = (1..month.lengthOfMonth()).map { d ->
            val date = month.withDayOfMonth(d)
            val n = counts[d] ?: 0
            val next = counts[d + 1] ?: 0
            d to when {
                d < start -> "off"
                date == today -> "today"
                date.isAfter(today) -> "future"
                n >= NEED -> "full"
                repairs > 0 && next >= 2 * NEED - n -> { repairs--; "repaired" }
                repairs > 0 && date.plusDays(1) == today -> { needToday = 2 * NEED - n - next; "pending" }
                freezes.isNotEmpty() && dayOf(freezes.first()).isBefore(date.plusDays(1)) -> { freezes.removeAt(0); "frozen" }
                else -> "missed"
            }
        }
        return Calendar(days, counts, needToday, repairs, freezes.count { !dayOf(it).isAfter(today) })
    }

    private fun freeze(me: Account): JSONObject {
        val t = today()
        if (calendar(me, t.withDayOfMonth(1), t).freezesHeld >= MAX_FREEZES) throw Err(409, "max_freezes")
        me.freezes += now() / 1000
        return JSONObject()
    }

    private class Row(val a: Account, val points: Int, val games: Int, val wins: Int, val cal: Calendar)

    /** Everyone with games in [from, to) for the game, best first (the summit ranks counted days first). */
    private fun standings(game: String, from: LocalDate, to: LocalDate, month: LocalDate, today: LocalDate): List<Row> =
        accounts.mapNotNull { a ->
            val rs = a.results.filter { inGame(game, it) && !dayOf(it.at).isBefore(from) && dayOf(it.at).isBefore(to) }
            if (rs.isEmpty()) null else Row(a, rs.sumOf { it.points }, rs.size, rs.count { it.won }, calendar(a, month, today))
        }.sortedWith(compareByDescending<Row> { if (game == "summit") it.cal.fullDays else 0 }
            .thenByDescending { it.points }.thenByDescending { it.wins }.thenBy { it.a.id })

    private fun entry(r: Row, rank: Int, me: Account?, today: LocalDate) = JSONObject()
        .put("rank", rank).put("name", r.a.name).put("avatar", r.a.avatar).put("points", r.points)
        .put("games", r.games).put("wins", r.wins).put("level", r.a.level).put("me", r.a == me)
        .put("full_days", r.cal.fullDays).put("missed", r.cal.missed)
        .put("today", r.a.results.count { dayOf(it.at) == today })

    private fun leaderboard(me: Account?, q: Map<String, String>): JSONObject {
        val today = today()
        val month = today.withDayOfMonth(1)
        val game = q["game"] ?: "all"
        val from = when (if (game == "summit") "month" else q["period"]) {
            "day" -> today
            "week" -> today.minusDays(today.dayOfWeek.value - 1L)
            "month" -> month
            else -> LocalDate.of(2000, 1, 1)
        }
        val rows = standings(game, from, today.plusDays(1), month, today)
        val out = JSONObject().put("players", rows.size).put("month", month.toString().take(7))
            .put("days_left", ChronoUnit.DAYS.between(today, month.plusMonths(1)) - 1).put("max_freezes", MAX_FREEZES)
            .put("top", JSONArray(rows.take(50).mapIndexed { i, r -> entry(r, i + 1, me, today) }))
        val prev = month.minusMonths(1)
        // The title and the prize places go only to who missed no day (one still pending when the month closed is missed).
        val last = standings("summit", prev, month, prev, month).filter { r -> r.cal.days.none { it.second == "missed" || it.second == "pending" } }
        last.firstOrNull()?.let { k ->
            out.put("king", JSONObject().put("month", prev.toString().take(7)).put("id", k.a.id).put("name", k.a.name)
                .put("avatar", k.a.avatar).put("coins", k.points).put("me", k.a == me))
        }
        if (me != null) {
            val i = rows.indexOfFirst { it.a == me }
            if (i >= 0) out.put("me", entry(rows[i], i + 1, me, today))
            val place = last.indexOfFirst { it.a == me } + 1
            if (place in 1..SEASON_PRIZES.size) out.put("my_prize", JSONObject().put("month", prev.toString().take(7))
                .put("place", place).put("coins", last[place - 1].points))
            val cal = calendar(me, month, today)
            out.put("calendar", JSONObject().put("need_today", cal.needToday).put("repairs_left", cal.repairsLeft)
                .put("freezes_held", cal.freezesHeld).put("days", JSONArray(cal.days.map { (d, s) ->
                    JSONObject().put("day", d).put("n", cal.counts[d] ?: 0).put("s", s) })))
        }
        return out
    }

    private fun cards(me: Account, b: JSONObject): JSONObject {
        val all = links.optJSONArray(b.optString("lang").lowercase()) ?: links.getJSONArray("ru")
        val list = (0 until all.length()).map { all.getJSONObject(it) }
        val fit = list.filter { it.optString("difficulty") == b.optString("difficulty") }.ifEmpty { list }
        return JSONObject().put("cards", JSONArray(fit.shuffled(rnd).take(5).map {
            JSONObject().put("words", it.getJSONArray("words")).put("answers", it.getJSONArray("answers")) }))
    }

    // ---- presence, sea battle ----

    private fun seaOf(me: Account, b: JSONObject) =
        seas.firstOrNull { it.id == b.optInt("game") && me in it.p }?.also { tick(it) } ?: throw Err(404, "no_game")

    /** Ends what ran out of time: an unanswered invite after INVITE_S, placing after PLACE_S, a turn after TURN_S. */
    private fun tick(g: Sea) {
        val age = (now() - g.since) / 1000
        when {
            g.state == "invite" && age >= INVITE_S -> g.state = "expired"
            g.state == "placing" && age >= PLACE_S -> end(g, g.ships.indexOfFirst { it != null }, "timeout")
            g.state == "playing" && age >= TURN_S -> end(g, 1 - g.turn, "timeout")
        }
    }

    private fun end(g: Sea, winner: Int, reason: String) {
        g.state = "done"; g.winner = winner; g.reason = reason
        for (i in 0..1) {
            val sunk = sunk(g, i).size
            g.p[i].results += Res("sea_online", winner == i, 60 * (if (winner == i) 10 else sunk.coerceAtMost(9)) / 10, now() / 1000)
        }
    }

    /** The ships of p[1 - i] that p[i] has sunk. */
    private fun sunk(g: Sea, i: Int) = g.ships[1 - i].orEmpty().filter { s -> s.all { it in g.shots[i] } }

    private fun busy(a: Account): Boolean {
        seas.forEach(::tick)
        rooms.forEach(::tickRoom)
        return seas.any { a in it.p && it.state in setOf("invite", "placing", "playing") } ||
            rooms.any { r -> r.state in setOf("lobby", "playing") && r.members[a.id]?.status.let { it == "invited" || it == "joined" } }
    }

    private fun sea(me: Account, action: String, b: JSONObject): JSONObject {
        me.seen = now()
        val ok = JSONObject()
        when (action) {
            "poll" -> {
                val out = JSONObject()
                seas.forEach(::tick)
                rooms.forEach(::tickRoom)
                seas.lastOrNull { it.p[1] == me && it.state == "invite" }?.let {
                    out.put("invite", JSONObject().put("game", it.id).put("name", it.p[0].name).put("avatar", it.p[0].avatar)
                        .put("seconds", INVITE_S - (now() - it.since) / 1000))
                }
                rooms.lastOrNull { it.state == "lobby" && it.members[me.id]?.status == "invited" }?.let {
                    out.put("room_invite", JSONObject().put("room", it.id).put("kind", it.kind).put("title", it.title)
                        .put("name", it.host.name).put("avatar", it.host.avatar))
                }
                seas.lastOrNull { it.p[0] == me }?.let {
                    out.put("my_invite", JSONObject().put("game", it.id).put("state", if (it.state == "invite") "pending" else it.state))
                }
                return out
            }
            "online" -> return JSONObject().put("players", JSONArray(accounts.filter { it != me && now() - it.seen < ONLINE_MS }.map {
                JSONObject().put("id", it.id).put("name", it.name).put("avatar", it.avatar).put("busy", busy(it)) }))
            "challenge" -> {
                val to = accounts.firstOrNull { it.id == b.optInt("to") && it != me && now() - it.seen < ONLINE_MS }
                if (to == null || busy(to) || busy(me)) throw Err(409, "busy")
                val g = Sea((seas.maxOfOrNull { it.id } ?: 0) + 1, listOf(me, to), now())
                seas += g
                return JSONObject().put("game", g.id)
            }
        }
        val g = seaOf(me, b)
        val i = g.p.indexOf(me)
        when (action) {
            "cancel" -> when (g.state) {
                "invite", "placing" -> g.state = "cancelled"
                "playing" -> end(g, 1 - i, "surrender")
            }
            "respond" -> {
                if (i != 1 || g.state != "invite") throw Err(409, "not_pending")
                g.state = if (b.optBoolean("accept")) "placing" else "declined"
                g.since = now()
            }
            "state" -> {
                if (g.state !in setOf("placing", "playing", "done")) throw Err(404, "gone")
                fun shots(m: Map<Int, String>) = JSONObject().apply { m.forEach { (c, r) -> put(c.toString(), r) } }
                val secs = (if (g.state == "placing") PLACE_S else TURN_S) - (now() - g.since) / 1000
                return JSONObject().put("state", g.state).put("placed", g.ships[i] != null)
                    .put("my_ships", JSONArray(g.ships[i].orEmpty().map { JSONArray(it) }))
                    .put("opp_shots", shots(g.shots[1 - i])).put("my_shots", shots(g.shots[i]))
                    .put("opp_sunk", JSONArray(sunk(g, i).map { JSONArray(it) }))
                    .put("my_turn", g.state == "playing" && g.turn == i).put("seconds", if (g.state == "done") 0 else secs)
                    .put("won", g.winner == i).put("reason", g.reason)
                    .put("opponent", JSONObject().put("name", g.p[1 - i].name).put("avatar", g.p[1 - i].avatar))
                    .put("opp_react", g.react[1 - i] ?: "").put("react_ts", g.reactTs[1 - i])
            }
            "place" -> {
                val a = b.getJSONArray("ships")
                val ships = (0 until a.length()).map { k -> a.getJSONArray(k).let { s -> (0 until s.length()).map { s.getInt(it) } } }
                if (g.state != "placing" || g.ships[i] != null) throw Err(409, "not_placing")
                if (!validFleet(ships)) throw Err(400, "bad_fleet")
                g.ships[i] = ships
                if (g.ships.all { it != null }) { g.state = "playing"; g.turn = 0; g.since = now() }
            }
            "shoot" -> {
                val cell = b.optInt("cell", -1)
                if (g.state != "playing" || g.turn != i || cell !in 0..99 || cell in g.shots[i]) throw Err(409, "not_your_turn")
                val ship = g.ships[1 - i]!!.firstOrNull { cell in it }
                g.shots[i][cell] = if (ship == null) "miss" else "hit"
                if (ship != null && ship.all { it in g.shots[i] }) ship.forEach { g.shots[i][it] = "kill" }
                g.since = now()
                if (ship == null) g.turn = 1 - i
                else if (sunk(g, i).size == g.ships[1 - i]!!.size) end(g, i, "sunk")
                return ok.put("result", g.shots[i][cell])
            }
            "react" -> { g.react[i] = b.optString("emoji"); g.reactTs[i] = now() }
            "surrender" -> if (g.state == "placing" || g.state == "playing") end(g, 1 - i, "surrender")
            else -> throw Err(404, "not_found")
        }
        return ok
    }

    // ---- rooms ----

    private fun tickRoom(r: Room) {
        val age = (now() - (if (r.state == "lobby") r.created else r.started)) / 1000
        if (r.state == "lobby" && age >= LOBBY_S) r.state = "expired"
        if (r.state == "playing" && age >= limit(r)) { r.members.values.forEach { it.done = true }; settle(r) }
    }

    /** Seconds a round may run: 15 a quiz question (as the client's timer), 5 minutes a Wordle duel. */
    private fun limit(r: Room) = if (r.payload is JSONArray) 15L * r.payload.length() + 10 else 300L

    private fun begin(r: Room) {
        r.state = "playing"; r.started = now()
        r.members.values.filter { it.status == "joined" }.forEach { r.inPlay += it.acc.id }
    }

    /** Done once every joined player has finished; places: quiz by correct answers then time,
     *  Wordle by won, fewer attempts, then time; those who left come last. */
    private fun settle(r: Room) {
        val joined = r.members.values.filter { it.status == "joined" }
        if (r.state != "playing" || joined.any { !it.done }) return
        r.state = "done"
        val order = compareByDescending<Member> { it.status == "joined" }.thenByDescending { if (r.kind == "quiz") it.correct else 0 }
            .thenByDescending { it.won }.thenBy { if (r.kind == "wordle") it.rows.size else 0 }.thenBy { it.ms }
        r.members.values.filter { it.acc.id in r.inPlay }.sortedWith(order)
            .forEachIndexed { k, m -> m.place = k + 1 }
    }

    private fun room(me: Account, action: String, b: JSONObject): JSONObject {
        if (action == "create") {
            val kind = b.optString("kind")
            if (kind != "quiz" && kind != "wordle") throw Err(400, "bad_kind")
            val ids = b.getJSONArray("players").let { a -> (0 until a.length()).map { a.getInt(it) } }
            val invited = accounts.filter { it.id in ids && it != me }
            if (invited.isEmpty()) throw Err(400, "no_players")
            if (busy(me) || invited.any(::busy)) throw Err(409, "busy")
            val payload = if (kind == "quiz") b.getJSONArray("payload") else b.getJSONObject("payload")
            val r = Room((rooms.maxOfOrNull { it.id } ?: 0) + 1, kind, me, b.optString("title"), b.optString("lang"),
                b.optString("difficulty"), payload, now())
            r.members[me.id] = Member(me).apply { status = "joined" }
            invited.forEach { r.members[it.id] = Member(it) }
            rooms += r
            return JSONObject().put("room", r.id)
        }
        val r = rooms.firstOrNull { it.id == b.optInt("room") && me.id in it.members } ?: throw Err(404, "no_room")
        tickRoom(r)
        val m = r.members.getValue(me.id)
        when (action) {
            "state" -> return JSONObject().put("kind", r.kind).put("state", r.state).put("title", r.title).put("lang", r.lang)
                .put("difficulty", r.difficulty).put("host", r.host == me).put("payload", r.payload)
                .put("seconds", when (r.state) {
                    "lobby" -> LOBBY_S - (now() - r.created) / 1000
                    "playing" -> limit(r) - (now() - r.started) / 1000
                    else -> 0
                })
                .put("players", JSONArray(r.members.values.map {
                    JSONObject().put("id", it.acc.id).put("name", it.acc.name).put("avatar", it.acc.avatar)
                        .put("status", it.status).put("score", it.score).put("done", it.done).put("place", it.place)
                        .put("step", if (r.kind == "quiz") it.answered else it.rows.size).put("rows", JSONArray(it.rows))
                        .put("attempts", it.rows.size).put("won", it.won).put("me", it == m).put("host", it.acc == r.host)
                }))
            "respond" -> {
                if (r.state != "lobby" || m.status != "invited") throw Err(409, "not_invited")
                m.status = if (b.optBoolean("accept")) "joined" else "left"
                val joined = r.members.values.count { it.status == "joined" }
                if (r.members.values.none { it.status == "invited" }) when {
                    joined < 2 -> r.state = "cancelled"
                    r.kind == "wordle" -> begin(r) // a duel plays once all have answered
                }
            }
            "start" -> {
                if (r.host != me || r.state != "lobby" || r.members.values.count { it.status == "joined" } < 2) throw Err(409, "cannot_start")
                begin(r)
            }
            "progress" -> {
                if (r.state != "playing" || m.status != "joined" || m.done) throw Err(409, "not_playing")
                if (r.payload is JSONArray) {
                    val ans = b.getJSONArray("answers"); val ms = b.optJSONArray("ms") ?: JSONArray()
                    val n = minOf(ans.length(), r.payload.length())
                    val right = (0 until n).filter { ans.getInt(it) == r.payload.getJSONObject(it).optInt("correct") }
                    // as the client counts it: 100 a right answer, plus a third of the tenths of a second left
                    m.correct = right.size; m.answered = n
                    m.score = right.sumOf { 100 + ((15000 - ms.optInt(it, 15000)).coerceAtLeast(0) / 100) / 3 }
                    m.ms = (0 until n).sumOf { ms.optLong(it, 15000) }
                    m.done = n == r.payload.length()
                } else {
                    val word = (r.payload as JSONObject).optString("word").lowercase()
                    val guesses = b.getJSONArray("guesses").let { a -> (0 until a.length()).map { a.getString(it).lowercase() } }.take(6)
                    // the others see each guess's colours, not its letters: c correct, p present, a absent
                    m.rows = guesses.map { g -> evaluate(g, word).joinToString("") { when (it) { LetterState.CORRECT -> "c"; LetterState.PRESENT -> "p"; else -> "a" } } }
                    m.won = guesses.lastOrNull() == word
                    m.score = if (m.won) 7 - guesses.size else 0
                    m.ms = now() - r.started
                    m.done = m.won || guesses.size == 6
                }
                settle(r)
                return JSONObject().put("score", m.score).put("done", m.done).put("won", m.won)
            }
            "leave" -> when {
                r.state == "lobby" && r.host == me -> r.state = "cancelled"
                r.state == "lobby" || r.state == "playing" -> {
                    m.status = "left"; m.done = true
                    if (r.state == "lobby" && r.members.values.count { it.status != "left" } < 2) r.state = "cancelled"
                    settle(r)
                }
            }
            else -> throw Err(404, "not_found")
        }
        return JSONObject()
    }

    companion object {
        private val ZONE = ZoneOffset.ofHours(5) // the game day, as gameToday() in the app
        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        private const val NEED = 5 // games a season day needs
        private const val REPAIRS = 3 // missed days a month that the next day may make up
        private const val MAX_FREEZES = 2
        private const val ONLINE_MS = 30_000L // seen by a poll/online call this recently: online
        private const val INVITE_S = 60L
        private const val PLACE_S = 120L
        private const val TURN_S = 60L
        private const val LOBBY_S = 120L

        fun start(update: StubUpdate? = null): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val s = StubServer(http)
            s.update = update
            http.createContext("/") { s.handle(it) }
            http.start()
            return s
        }
    }
}

/** Starts the stand-in alone and prints its URL; args `VERSION_CODE FILE` offer that file as an update. */
fun main(args: Array<String>) {
    val update = if (args.size >= 2) StubUpdate(args[0].toInt(), args[0], java.io.File(args[1]).readBytes()) else null
    println(StubServer.start(update).url)
}
