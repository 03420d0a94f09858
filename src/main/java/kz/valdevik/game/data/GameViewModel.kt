package kz.valdevik.game.data

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * A fixed UTC+5 offset means the game day changes at the same moment for everyone, whatever the
 * device's time zone.
 */
fun gameToday(): LocalDate = LocalDate.now(ZoneOffset.ofHours(5))

const val MAX_ENERGY = 5
/**
 * 20 × 60 × 1000 = 1,200,000 ms.
 */
const val REGEN_MS = 20 * 60 * 1000L // 20 мин
const val HINT_PRICE = 20
const val FREEZE_PRICE = 50
const val ENERGY_COIN_PRICE = 40
const val ENERGY_FULL_GEM_PRICE = 30
const val MAP_STEPS = 5
private const val START_GEMS = 20
private const val SUMMIT_GEMS = 10
val WORDLE_REWARD = listOf(100, 80, 60, 40, 30, 20)

class GameViewModel(app: Application) : AndroidViewModel(app) {
    private val prefs = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE)

    var coins by mutableIntStateOf(prefs.getInt("coins", 50)); private set
    var gems by mutableIntStateOf(prefs.getInt("gems", START_GEMS)); private set
    var energy by mutableIntStateOf(prefs.getInt("energy", MAX_ENERGY)); private set
    /**
     * With no stored stamp, regeneration counts from first launch.
     */
    private var energyTs = prefs.getLong("energyTs", System.currentTimeMillis())
    var msToNextEnergy by mutableLongStateOf(0); private set
    var level by mutableIntStateOf(prefs.getInt("level", 0)); private set
    var avatar by mutableStateOf(prefs.getString("avatar", AVATARS.first().emoji) ?: AVATARS.first().emoji); private set
    val owned = mutableStateListOf<String>().apply {
        addAll(prefs.getStringSet("owned", setOf(AVATARS.first().emoji)) ?: emptySet())
    }
    var playerName by mutableStateOf(prefs.getString("name", "Игрок") ?: "Игрок"); private set

    // stats
    var gamesPlayed by mutableIntStateOf(prefs.getInt("gamesPlayed", 0)); private set
    var wordlePlayed by mutableIntStateOf(prefs.getInt("wordlePlayed", 0)); private set
    var wordleWins by mutableIntStateOf(prefs.getInt("wordleWins", 0)); private set
    var streak by mutableIntStateOf(prefs.getInt("streak", 0)); private set
    var bestStreak by mutableIntStateOf(prefs.getInt("bestStreak", 0)); private set
    var quizzesPlayed by mutableIntStateOf(prefs.getInt("quizzesPlayed", 0)); private set
    var quizCorrect by mutableIntStateOf(prefs.getInt("quizCorrect", 0)); private set
    val distribution = mutableStateListOf<Int>().apply {
        val s = (prefs.getString("dist", "") ?: "").split(',').mapNotNull { it.toIntOrNull() }
        // A missing or malformed stored list falls back to six zeros.
        addAll(if (s.size == 6) s else List(6) { 0 })
    }

    // ---- account / network ----
    var email by mutableStateOf(prefs.getString("email", "") ?: ""); private set
    private var token: String? = prefs.getString("token", null)
    var online by mutableStateOf<Boolean?>(null); private set
    private val queue = JSONArray(prefs.getString("queue", "[]") ?: "[]")
    /** The profile (name/avatar/level/streak) hasn't been pushed to the server yet. */
    private var profileDirty = prefs.getBoolean("profileDirty", true)
    private val syncMutex = Mutex()
    var recovery by mutableStateOf(prefs.getString("recovery", "") ?: ""); private set
    /** Last signup failure ("email_taken" / "bad_email" / the server's error); null after a new signup. */
    var authError by mutableStateOf<String?>(null); private set
    /** The email field of the last signup attempt — prefilled again after a failure. */
    var lastEmail by mutableStateOf(prefs.getString("lastEmail", "") ?: ""); private set

    /** True while no email has been entered yet. */
    val needsSignup: Boolean
        get() = email.isBlank()

    /** Whether the home intro has already played in this session. */
    var homeIntroPlayed = false

    // game settings
    var difficulty by mutableStateOf(Difficulty.of(prefs.getString("difficulty", null))); private set

    // app UI language
    var uiLang by mutableStateOf(
        UiLang.of(prefs.getString("uiLang", null))
            ?: if (Locale.getDefault().language == "kk") UiLang.KZ else UiLang.RU
    ); private set

    init {
        L10n.lang = uiLang // so tr() follows the saved language
    }

    fun chooseUiLang(l: UiLang) {
        uiLang = l
        L10n.lang = l
        save()
    }

    fun chooseDifficulty(d: Difficulty) {
        difficulty = d
        save()
    }

    // daily tasks and steps
    private var dayKey = prefs.getString("dayKey", "") ?: ""
    var tasks by mutableStateOf(tasksFor(gameToday())); private set
    var todaySteps by mutableIntStateOf(prefs.getInt("todaySteps", 0)); private set
    /** Monthly king popup waiting to be shown. */
    var pendingKing by mutableStateOf<King?>(null); private set
    private var kingShown = prefs.getString("kingShown", "") ?: ""

    /** Pending Sea Battle invitation from the server poll. */
    var seaInvite by mutableStateOf<SeaInvite?>(null); private set
    /** Set while a Sea Battle game is open; invitations are ignored meanwhile. */
    var inSeaGame = false
    /** Pending private room invitation. */
    var roomInvite by mutableStateOf<RoomInvite?>(null); private set
    /** Set while a room is open; invitations are ignored meanwhile. */
    var inRoom = false
    private var roomRewarded = prefs.getInt("roomRewarded", 0)
    private var seaRewarded = prefs.getInt("seaRewarded", 0)

    /** Current summit season board. */
    var season by mutableStateOf<Leaderboard?>(null); private set
    /** Monthly prize waiting to be claimed. */
    var pendingPrize by mutableStateOf<Prize?>(null); private set
    private var prizeClaimed = prefs.getString("prizeClaimed", "") ?: ""

    // today's task counters and claimed task ids
    val daily = mutableStateMapOf<String, Int>().apply {
        for (c in COUNTERS) this[c] = prefs.getInt("d_$c", 0)
    }
    val claimed = mutableStateListOf<String>().apply { addAll(prefs.getStringSet("claimed", emptySet()) ?: emptySet()) }

    /**
     * This block must stay below daily and claimed: initializers run in textual order, and
     * checkDay writes both maps.
     */
    init {
        checkDay()
        tick()
        // Re-push the profile when the account has no recovery code yet.
        if (token != null && recovery.isBlank()) profileDirty = true
        // Sync now and then periodically, faster while results are queued.
        viewModelScope.launch {
            sync()
            while (true) {
                // Polls every 6 s while results wait in the queue and every 30 s otherwise; the
                // loop ends only with viewModelScope.
                delay(if (queue.length() > 0) 6_000L else 30_000L)
                sync()
            }
        }
    }

    fun ackKing() {
        pendingKing?.let { kingShown = it.month }
        pendingKing = null
        save()
    }

    // ---- Sea Battle (server-authoritative) ----

    /** Authenticated Sea Battle action; null when there is no token or no connection. */
    suspend fun sea(action: String, body: JSONObject = JSONObject()): HttpResult? {
        val t = token ?: return null
        val r = Net.sea(t, action, body)
        online = r.code != -1
        // Code -1 means no connection; callers get null and online becomes false.
        return if (r.code == -1) null else r
    }

    /** Polls for pending invitations. */
    suspend fun seaPoll() {
        val j = sea("poll")?.json ?: return
        val inv = j.optJSONObject("invite")
        seaInvite = inv?.let {
            // Invitations are dropped while a game or room is open; a poll without an invite
            // clears the previous one.
            if (inSeaGame || inRoom) null
            else SeaInvite(
                it.optInt("game"),
                it.optString("name"),
                it.optString("avatar", "🦊"),
                it.optInt("seconds"),
            )
        }
        val rin = j.optJSONObject("room_invite")
        roomInvite = rin?.let {
            if (inSeaGame || inRoom) null
            else RoomInvite(
                it.optInt("room"),
                it.optString("kind"),
                it.optString("title"),
                it.optString("name"),
                it.optString("avatar", "🦊"),
            )
        }
    }

    fun clearRoomInvite() { roomInvite = null }

    /** Private room action (authenticated with the server token). */
    suspend fun room(action: String, body: JSONObject): HttpResult? {
        val t = token ?: return null
        val r = Net.room(t, action, body)
        online = r.code != -1
        return if (r.code == -1) null else r
    }

    /** Settles a finished room once per room id; leaving early gives only a
     *  small participation reward. */
    fun finishRoom(roomRewarded: Int, kind: String, place: Int, left: Boolean, someoneWon: Boolean): Reward? {
        // Rewards only a room id above the last one rewarded, so room ids must increase; the
        // parameter shadows the field.
        if (roomRewarded <= this.roomRewarded) return null
        this.roomRewarded = roomRewarded
        if (!left) inc("roomPlayed")
        if (!left && someoneWon && place == 1) inc("roomWin")
        // Leaving pays 5; otherwise first place in a won room pays 60, second 30, and anyone else
        // 15.
        val reward = if (left) 5 else when {
            someoneWon && place == 1 -> 60
            someoneWon && place == 2 -> 30
            someoneWon -> 15
            else -> 15
        }
        coins += reward
        gamesPlayed += 1
        // Only a non-left first place earns a step gem; every settled room still raises the level.
        val step = stepUp(if (!left && someoneWon && place == 1) 1 else 0)
        save()
        return Reward(reward, step)
    }

    fun clearSeaInvite() { seaInvite = null }

    /** Apply the server result once per game id. */
    fun finishSeaOnline(game: Int, won: Boolean, sunk: Int): Reward? {
        // Game ids must increase; a repeated or older id returns null and pays nothing.
        if (game <= seaRewarded) return null
        seaRewarded = game
        inc("seaOnlinePlayed")
        if (won) {
            inc("seaOnlineWin")
        }
        val s = seaScore(won, sunk)
        // Five coins per point, plus 20 for a full 10: a score of 10 pays 70, a score of 6 pays
        // 30.
        val reward = s * 5 + (if (s == 10) 20 else 0)
        coins += reward
        gamesPlayed += 1
        val step = stepUp(if (won) 1 else 0)
        save()
        return Reward(reward, step)
    }

    /** Local bot game: the result is queued and rewarded by the sea score. */
    fun finishSeaBot(difficulty: Difficulty, won: Boolean, sunk: Int): Reward {
        val s = seaScore(won, sunk)
        inc("seaBotPlayed")
        if (won) inc("seaBotWin")
        if (won && difficulty == Difficulty.HARD) inc("seaBotHardWin")
        recordResult("sea_bot", won, correct = s, total = 10, difficulty = difficulty)
        val reward = s * 5 + (if (s == 10) 20 else 0)
        coins += reward
        // A bot win pays difficulty.ordinal + 1 step gems; a loss pays none.
        val step = stepUp(if (won) difficulty.ordinal + 1 else 0)
        save()
        return Reward(reward, step)
    }

    /** Season freezes are bought with gems: 50 per reserve freeze. */
    suspend fun buyFreeze(): String? {
        if (gems < FREEZE_PRICE) return tr("Не хватает кристаллов.", "Кристалл жетпейді.")
        val t = token ?: return tr("Нет связи с сервером. Попробуй позже.", "Сервермен байланыс жоқ. Кейінірек көр.")
        // Gems are taken only after the server confirms with 200, so a failed call never costs
        // gems.
        val r = Net.freeze(t)
        when (r.code) {
            200 -> {
                gems -= FREEZE_PRICE
                save()
                // Reloads the summit board so the season shows the new freeze.
                loadLeaderboard("month", "summit")
                return null
            }
            409 -> return tr(
                "Про запас можно держать не больше двух заморозок.",
                "Қорда екі мұздатудан артық ұстауға болмайды."
            )
            else -> return tr(
                "Нет связи с сервером. Кристаллы не списаны.",
                "Сервермен байланыс жоқ. Кристалдар алынбады."
            )
        }
    }

    /** Credits the monthly prize once per month; first place also gets the
     *  crown avatar. */
    fun claimPrize() {
        val p = pendingPrize ?: return
        // A month already claimed, or a place outside SEASON_PRIZES, credits nothing, yet the
        // banner is still dismissed below.
        if (p.month != prizeClaimed && p.place in 1..SEASON_PRIZES.size) {
            // SEASON_PRIZES is indexed by place - 1 and holds coins and then gems.
            val (c, g) = SEASON_PRIZES[p.place - 1]
            coins += c
            gems += g
            if (p.place == 1) owned.add(KING_AVATAR)
            prizeClaimed = p.month
        }
        kingShown = p.month // the prize banner replaces the king popup
        pendingPrize = null
        pendingKing = null
        save()
        markProfileDirty()
    }

    /** Stores the signup data and registers with the server on the next sync. */
    fun signUp(name: String, mail: String, recoveryCode: String = "") {
        // Names are trimmed and cut to 20 characters, as in rename.
        playerName = name.trim().take(20)
        email = mail.trim().lowercase()
        lastEmail = email
        if (recoveryCode.isNotBlank()) recovery = recoveryCode.trim().uppercase()
        authError = null
        // A null token makes the next sync register with the new email.
        token = null
        profileDirty = true
        save()
        syncNow()
    }

    private fun rejectSignup(reason: String) {
        authError = reason
        lastEmail = email
        // Clearing email makes needsSignup true again; lastEmail keeps the rejected address for
        // the form.
        email = ""
        token = null
        // Persist the rollback.
        save()
    }

    fun syncNow() {
        viewModelScope.launch { sync() }
    }

    /** Queue a finished game (kept across restarts) and try to push it. */
    private fun recordResult(game: String, won: Boolean, attempts: Int = 0, correct: Int = 0, total: Int = 0, difficulty: Difficulty? = null) {
        // The queue lives in memory and is persisted by save(), so results survive a restart until
        // the server takes them.
        queue.put(JSONObject()
            .put("game", game).put("won", won).put("attempts", attempts)
            .put("correct", correct).put("total", total)
            .put("ui", uiLang.code)
            .put("at", System.currentTimeMillis() / 1000)
            .apply { if (difficulty != null) put("difficulty", difficulty.code) })
        profileDirty = true
        save()
        syncNow()
    }

    /** Bump the profile push (name/avatar/level/streak changed). */
    private fun markProfileDirty() {
        profileDirty = true
        save()
        syncNow()
    }

    /**
     * Push local state to the server: register if needed, then the queued
     * results, then the profile. Results that fail to send stay queued.
     */
    suspend fun sync() {
        syncMutex.withLock {
            // Returning inside withLock still releases the mutex.
            if (email.isBlank()) return

            if (token == null) {
                val reg = Net.register(playerName, email, avatar, recovery)
                when (reg.code) {
                    200 -> {
                        token = reg.json?.optString("token")
                        // Store the recovery code the server returns.
                        reg.json?.optString("recovery")?.takeIf { it.isNotBlank() }?.let { recovery = it }
                        online = true
                        save()
                    }
                    409 -> { online = true; rejectSignup("email_taken"); return }
                    400 -> { online = true; rejectSignup(reg.json?.optString("error") ?: "bad_email"); return }
                    else -> { online = if (reg.code == -1) false else online; return } // unreachable -> offline
                }
            }
            val t = token ?: return

            // Push queued results first.
            var blocked = false
            while (queue.length() > 0) {
                val r = Net.result(t, queue.getJSONObject(0))
                when (r.code) {
                    // A 400 drops the result as well, so one rejected result cannot block the
                    // queue forever.
                    200, 400 -> { queue.remove(0); online = true; save() }
                    // Clearing the token makes the next sync register again; the result stays
                    // queued.
                    401 -> { token = null; save(); return } // session lost -> next sync re-registers
                    else -> { online = r.code != -1; blocked = true; break }
                }
            }
            // The profile is not pushed while results are still queued, keeping results ahead of
            // the profile.
            if (blocked) return

            if (profileDirty) {
                val p = Net.profile(t, playerName, avatar, level, streak)
                if (p.code == 200) {
                    // The server may return an updated recovery code.
                    p.json?.optString("recovery")?.takeIf { it.isNotBlank() }?.let { recovery = it }
                    profileDirty = false; online = true; save()
                } else if (p.code == 401) { token = null; save() }
                else if (p.code == -1) online = false
            }
        }
    }

    /** Leaderboard + your own rank, or null when unavailable. */
    suspend fun loadLeaderboard(period: String, game: String): Leaderboard? {
        val r = Net.leaderboard(token, period, game)
        online = r.code != -1
        // Any code other than 200 yields null, which still clears nothing already set.
        val data = if (r.code == 200) r.json?.let(::parseLeaderboard) else null
        val king = data?.king
        // The summit season carries the server calendar: take today's steps from it.
        if (game == "summit" && data != null) {
            season = data
            val today = gameToday().dayOfMonth
            val srv = data.calendar?.days?.firstOrNull { it.day == today }?.games ?: 0
            // Server steps only ever raise todaySteps and are capped at 5, the same daily cap
            // stepUp keeps.
            if (srv > todaySteps) { todaySteps = srv.coerceAtMost(MAP_STEPS); save() }
        }
        val prize = data?.myPrize
        // Only one prize waits at a time; a prize for the month already claimed is ignored.
        if (prize != null && prize.month != prizeClaimed && pendingPrize == null) pendingPrize = prize
        // A king with id 0 is never shown, nor one for a month already seen.
        if (king != null && king.id != 0 && king.month != kingShown && pendingKing == null) pendingKing = king
        return data
    }

    /** Regenerates one energy every 20 minutes, up to 5. */
    fun tick(now: Long = System.currentTimeMillis()) {
        checkDay()
        // While full, energyTs is pinned to now, so time spent at 5 never banks extra energy.
        if (energy >= MAX_ENERGY) { energyTs = now; msToNextEnergy = 0; return }
        // Whole 20-minute periods since energyTs. Example: energy 2, energyTs 45 min ago gives
        // earned 2, energy 4, and energyTs moves forward 40 min, so 5 min of progress carries over
        // and the countdown shows 15 min.
        val earned = ((now - energyTs) / REGEN_MS).toInt()
        if (earned > 0) {
            energy = (energy + earned).coerceAtMost(MAX_ENERGY)
            // At the cap the leftover partial period is dropped; below it, only the whole periods
            // used are consumed.
            energyTs = if (energy >= MAX_ENERGY) now else energyTs + earned * REGEN_MS
            save()
        }
        msToNextEnergy = if (energy < MAX_ENERGY) REGEN_MS - (now - energyTs) else 0L
    }

    private fun checkDay() {
        val d = gameToday().toString()
        if (d != dayKey) {
            dayKey = d
            tasks = tasksFor(gameToday())
            // A new game day zeroes every counter, claims and steps, then counts a login for that
            // day.
            for (c in COUNTERS) daily[c] = 0
            claimed.clear()
            todaySteps = 0
            inc("login")
            save()
        }
    }

    private fun inc(counter: String, by: Int = 1) {
        daily[counter] = (daily[counter] ?: 0) + by
    }

    /** Spends one energy to start a game; false when there is none. */
    fun startGame(): Boolean {
        tick()
        if (energy <= 0) return false
        // A game started at full energy begins a new 20-minute period at this moment.
        if (energy >= MAX_ENERGY) energyTs = System.currentTimeMillis() // a fresh refill period
        energy -= 1
        gamesPlayed += 1
        inc("games")
        save()
        tick() // refresh the countdown
        return true
    }

    fun buyEnergyForCoins(): Boolean {
        if (energy < MAX_ENERGY && coins >= ENERGY_COIN_PRICE) { coins -= ENERGY_COIN_PRICE; energy += 1; save(); tick(); return true }
        return false
    }

    fun refillEnergyForGems(): Boolean {
        if (energy < MAX_ENERGY && gems >= ENERGY_FULL_GEM_PRICE) { gems -= ENERGY_FULL_GEM_PRICE; energy = MAX_ENERGY; save(); tick(); return true }
        return false
    }

    fun exchangeGems(): Boolean {
        if (gems >= 20) { gems -= 20; coins += 100; save(); return true }
        return false
    }

    fun spendCoins(n: Int): Boolean {
        if (coins >= n) { coins -= n; save(); return true }
        return false
    }

    /** Raises the level and awards gems; the fifth step of the day adds a
     *  10-gem bonus. */
    private fun stepUp(stepGems: Int): Int {
        level += 1
        // After five steps today the level still rises and stepGems is paid, but no more steps are
        // counted and no bonus is given.
        if (todaySteps >= MAP_STEPS) { gems += stepGems; return stepGems }
        todaySteps += 1
        // The fifth step adds 10 gems: a step worth 2 on that call pays 12.
        val g = if (todaySteps == MAP_STEPS) stepGems + SUMMIT_GEMS else stepGems
        gems += g
        return g
    }

    /** True when the word language differs from the UI language. */
    fun isForeign(lang: Lang): Boolean =
        lang == Lang.KZ && uiLang == UiLang.RU || lang == Lang.RU && uiLang == UiLang.KZ

    /** Coins follow the attempts curve, doubled for a foreign-language word. */
    fun finishWordle(lang: Lang, difficulty: Difficulty, won: Boolean, attempts: Int): Reward {
        wordlePlayed += 1
        val isForeign = isForeign(lang)
        val mult = if (isForeign) 2 else 1
        // The queued attempts are clamped to 1..6, but on a win attempts must already lie in 1..6,
        // since distribution and WORDLE_REWARD are indexed by attempts - 1.
        recordResult(lang.game, won, attempts = attempts.coerceIn(1, 6), difficulty = difficulty)
        return if (won) {
            wordleWins += 1
            streak += 1
            bestStreak = maxOf(bestStreak, streak)
            distribution[attempts - 1] += 1
            inc("wordleWin"); if (attempts <= 3) inc("wordleFast")
            if (isForeign) inc("foreignWin")
            if (lang == Lang.EN) inc("enWin")
            if (difficulty == Difficulty.HARD) inc("wordleHardWin")
            // A foreign word doubles both coins and step gems: ordinal 2 on a foreign word gives 4
            // gems.
            val reward = Reward(WORDLE_REWARD[attempts - 1] * mult, stepUp(difficulty.ordinal * mult))
            coins += reward.coins
            save()
            reward
        } else {
            streak = 0
            // A loss pays 5 coins, 10 for a foreign word, and resets the streak.
            val reward = Reward(5 * mult, stepUp(0))
            coins += reward.coins
            save()
            reward
        }
    }

    fun finishQuiz(kind: QuizKind, difficulty: Difficulty, correct: Int, total: Int): Reward {
        quizzesPlayed += 1
        quizCorrect += correct
        inc("quizPlayed"); inc("${kind.name.lowercase()}Played")
        // The 7 threshold is fixed and does not scale with total.
        if (correct == total) inc("quizPerfect")
        if (difficulty == Difficulty.HARD && correct >= 7) inc("quizHardGood")
        recordResult("quiz_${kind.name.lowercase()}", won = correct >= 7, correct = correct, total = total, difficulty = difficulty)
        // Ten correct out of ten pays 10 * 5 + 20 = 70 coins.
        val reward = Reward(correct * 5 + if (correct == total) 20 else 0, 0)
        coins += reward.coins
        if (correct >= 7) inc("quizGood")
        val steps = when {
            correct == total -> 2
            correct >= 7 -> 1
            else -> 0
        }
        // Step gems are steps + ordinal - 1, never below 0: 7 correct at ordinal 0 gives 0, a
        // perfect run at ordinal 2 gives 3.
        val step = stepUp(if (steps > 0) (steps + difficulty.ordinal - 1).coerceAtLeast(0) else 0)
        save()
        return Reward(reward.coins, step)
    }

    fun finishPuzzle(kind: PuzzleKind, difficulty: Difficulty, score: Int): Reward {
        val s = score.coerceIn(0, 10)
        val k = kind.name.lowercase()
        inc("${k}Played")
        // Sudoku needs 8 for the good counter; other puzzles and the won flag use 7.
        if (s >= if (kind == PuzzleKind.SUDOKU) 8 else 7) inc("${k}Good")
        if (s == 10) inc("${k}Perfect")
        recordResult(kind.game, won = s >= 7, correct = s, total = 10, difficulty = difficulty)
        val coinsGot = s * 5 + if (s == 10) 20 else 0
        coins += coinsGot
        val step = stepUp(if (s == 10) difficulty.ordinal + 1 else 0)
        save()
        return Reward(coinsGot, step)
    }

    /** Connections cards come from the server; null when unavailable, so the
     *  caller can show an offline message. */
    suspend fun loadLinks(d: Difficulty): List<LinkCard>? {
        // Without a token a sync runs first so a signed-up player registers before the request.
        if (token == null) sync()
        val t = token ?: return null
        val r = Net.links(t, uiLang.code, d.code)
        online = r.code != -1
        if (r.code != 200) return null
        val arr = r.json?.optJSONArray("cards") ?: return null
        val out = mutableListOf<LinkCard>()
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val words = o.optJSONArray("words") ?: continue
            val an = o.optJSONArray("answers") ?: continue
            // Cards without exactly four words or with no answers are skipped.
            if (words.length() != 4 || an.length() == 0) continue
            out.add(LinkCard(
                (0 until 4).map { words.optString(it) },
                (0 until an.length()).map { an.optString(it) },
            ))
        }
        return out
    }

    /** Deletes the account on the server, then wipes local data. Returns true
     *  once the account is confirmed deleted; false means the server could not
     *  confirm it and nothing was wiped (the player can retry). */
    suspend fun deleteAccount(): Boolean {
        // With no token the server is not asked and only local data is wiped.
        token?.let { t ->
            val r = Net.deleteAccount(t)
            when (r.code) {
                200, 401 -> {} // deleted / already gone -> proceed
                -1 -> { online = false; return false }
                else -> return false // other server problem: keep data, retry
            }
        }
        // Serialize with sync(): nothing may be re-sent for the deleted account.
        syncMutex.withLock {
            // Emptying the queue under the mutex means a pending sync cannot push results for the
            // deleted account.
            while (queue.length() > 0) queue.remove(0)
            resetAll()
            // resetAll keeps name, email and token, so they are cleared here afterwards.
            playerName = "Игрок"
            email = ""; lastEmail = ""
            token = null
            recovery = ""
            authError = null
            save()
        }
        return true
    }

    fun progress(t: TaskDef) = minOf(daily[t.counter] ?: 0, t.goal)
    /**
     * Requiring t in tasks.all stops tasks from another day being claimed.
     */
    fun canClaim(t: TaskDef) = progress(t) >= t.goal && t.id !in claimed && t in tasks.all
    /**
     * The chest opens once all main tasks are claimed and only once per day.
     */
    val chestReady get() = tasks.main.all { it.id in claimed } && CHEST_ID !in claimed
    fun claimChest() {
        if (!chestReady) return
        claimed.add(CHEST_ID); coins += CHEST_COINS; gems += CHEST_GEMS; save()
    }
    fun claim(t: TaskDef) {
        if (!canClaim(t)) return
        claimed.add(t.id); coins += t.coins; gems += t.gems; save()
    }

    fun buyAvatar(a: Avatar): Boolean {
        // King-only avatars are never sold; they come from prizes.
        if (a.emoji in owned || a.kingOnly) return false // king avatars come from prizes only
        if (a.forGems) { if (gems < a.price) return false; gems -= a.price }
        else { if (coins < a.price) return false; coins -= a.price }
        owned.add(a.emoji); avatar = a.emoji; markProfileDirty(); return true
    }

    fun selectAvatar(emoji: String) {
        if (emoji in owned) { avatar = emoji; markProfileDirty() }
    }

    fun rename(name: String) {
        playerName = name.trim().take(20)
        markProfileDirty()
    }

    /** Resets local progress, keeping the name, email and token. */
    fun resetAll() {
        val keepEmail = email; val keepToken = token; val keepName = playerName
        // Every stored key is cleared; fields not reassigned here, such as seaRewarded,
        // roomRewarded, kingShown, prizeClaimed and the queue, keep their in-memory values and are
        // written back by the next save.
        prefs.edit().clear().apply()
        coins = 50; gems = START_GEMS; energy = MAX_ENERGY; energyTs = System.currentTimeMillis()
        level = 0; avatar = AVATARS.first().emoji; playerName = keepName
        email = keepEmail; token = keepToken
        profileDirty = true // push the cleared state
        owned.clear(); owned.add(avatar)
        gamesPlayed = 0; wordlePlayed = 0; wordleWins = 0
        streak = 0; bestStreak = 0; quizzesPlayed = 0; quizCorrect = 0
        for (i in 0..5) distribution[i] = 0
        // Emptying dayKey makes checkDay treat this as a new day, which resets the daily state and
        // saves everything above.
        dayKey = ""; checkDay(); tick()
    }

    // ---- Rooms: the calls the room screens make ----

    /** Answers a room invitation like the sea invite: cleared whatever the reply; only an accepted 200 opens the room. */
    suspend fun respondInvite(room: Int, accept: Boolean, onAccept: (Int) -> Unit) {
        val res = room("respond", JSONObject().put("room", room).put("accept", accept))
        clearRoomInvite()
        if (accept && res?.code == 200) onAccept(room)
    }

    /** Leaves the room: the host in the lobby cancels it, a player mid-game takes the last place. */
    suspend fun leaveRoom(room: Int) {
        room("leave", JSONObject().put("room", room))
    }

    /** Quiz battle: sends all answers so far with their times; returns the server's score. */
    suspend fun battleFinish(room: Int, answers: List<Int>, ms: List<Int>): Int? =
        room("progress", JSONObject().put("room", room).put("answers", JSONArray(answers)).put("ms", JSONArray(ms)))
            ?.json?.takeIf { it.has("score") }?.optInt("score")

    /** Wordle duel: sends all guesses so far; the server colours them against the room's word. */
    suspend fun reportRoundResult(room: Int, guesses: List<String>) {
        room("progress", JSONObject().put("room", room).put("guesses", JSONArray(guesses)))
    }

    /** Sign-up form's recovery: registers the taken e-mail again with its recovery code. */
    fun recoverAccount(mail: String, code: String) = signUp(playerName, mail, code)

    private fun save() {
        prefs.edit().apply {
            putInt("coins", coins); putInt("gems", gems)
            putInt("energy", energy); putLong("energyTs", energyTs)
            putInt("level", level); putString("avatar", avatar)
            putStringSet("owned", owned.toSet()); putString("name", playerName)
            putInt("gamesPlayed", gamesPlayed); putInt("wordlePlayed", wordlePlayed)
            putInt("wordleWins", wordleWins); putInt("streak", streak)
            putInt("bestStreak", bestStreak); putInt("quizzesPlayed", quizzesPlayed)
            putInt("quizCorrect", quizCorrect)
            putString("dist", distribution.joinToString(","))
            putString("dayKey", dayKey)
            for (c in COUNTERS) putInt("d_$c", daily[c] ?: 0)
            putStringSet("claimed", claimed.toSet())
            putString("email", email); putString("token", token)
            putString("recovery", recovery); putString("lastEmail", lastEmail)
            putString("difficulty", difficulty.code)
            putString("uiLang", uiLang.code)
            putInt("todaySteps", todaySteps)
            putString("kingShown", kingShown)
            putString("prizeClaimed", prizeClaimed)
            putInt("seaRewarded", seaRewarded)
            putInt("roomRewarded", roomRewarded)
            putString("queue", queue.toString()); putBoolean("profileDirty", profileDirty)
        }.apply()
    }

    /** A friendly Sea Battle challenge delivered by the server poll. */
    data class SeaInvite(val game: Int, val name: String, val avatar: String, val seconds: Int)

    /** A private room invitation delivered by the poll. */
    data class RoomInvite(val room: Int, val kind: String, val title: String, val name: String, val avatar: String)
}
