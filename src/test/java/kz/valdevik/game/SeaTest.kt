/*
 * Tests the sea battle game: bot games driven by a seeded Random, and an online game and invite
 * against a local StubServer whose second player speaks HTTP. A tall screen is configured so that
 * both boards fit without scrolling; tap turns a cell index 0..99 into a touch at the centre of
 * that cell on the opponent's board. botGame reproduces the bot's fleet by drawing from a Random
 * with the same seed the screen receives. The online tests must call twoPlayers first, because
 * post reads server!! and the view model has to find the server address already set.
 */
package kz.valdevik.game

import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import java.net.HttpURLConnection
import java.net.URL
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.around
import kz.valdevik.game.data.randomFleet
import kz.valdevik.game.ui.SeaBotScreen
import kz.valdevik.game.ui.SeaInviteDialog
import kz.valdevik.game.ui.SeaLobby
import kz.valdevik.game.ui.SeaOnlineScreen
import kz.valdevik.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp") // both boards and their buttons on screen, no scrolling
class SeaTest {
    val compose = createComposeRule()
    /**
     * compose is not a rule by itself; the chain runs ComposeHost outside it.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHost()).around(compose)
    /**
     * Built on first use, which in the online tests comes after twoPlayers has set
     * valdevik.server.
     */
    private val vm by lazy { GameViewModel(RuntimeEnvironment.getApplication()) }
    private var server: StubServer? = null

    /**
     * Runs after every test; the bot tests leave server null, so only the property is cleared.
     */
    @After fun stop() { server?.stop(); System.clearProperty("valdevik.server") }

    private val myTurn = "Твой ход — стреляй по полю соперника"

    /** Taps a cell of the opponent's board (shown only while it is the player's turn). */
    private fun tap(cell: Int) {
        compose.onNodeWithContentDescription("Поле соперника, выбери клетку").performTouchInput {
            // For cell 37, column 7 and row 3 give a touch at (7.5 × width/10, 3.5 × height/10).
            click(Offset(width / 10f * (cell % 10 + 0.5f), height / 10f * (cell / 10 + 0.5f)))
        }
        compose.waitForIdle()
    }

    /** Starts a bot game on the seed; returns the bot's fleet (drawn second from the same Random). */
    private fun botGame(d: Difficulty, seed: Int): List<List<Int>> {
        val r = Random(seed); randomFleet(r)
        val botFleet = randomFleet(r)
        compose.setContent { SeaBotScreen(vm, d, {}, {}, Random(seed)) }
        // After the battle starts, the player moves first; the assertion below checks it.
        compose.onNodeWithText("В бой!").performClick()
        compose.onNodeWithText(myTurn).assertExists()
        return botFleet
    }

    @Test fun botGameWon() {
        val coins = vm.coins; val gems = vm.gems
        botGame(Difficulty.EASY, 7).flatten().forEach(::tap) // every hit shoots again
        compose.onAllNodesWithText("Весь флот соперника на дне!")[0].assertExists()
        compose.onAllNodesWithText(" +70")[0].assertExists()
        assertEquals(coins + 70, vm.coins)
        // An EASY win pays 70 coins and 1 gem.
        assertEquals(gems + 1, vm.gems)
    }

    @Test fun botGameLost() {
        val coins = vm.coins
        val fleet = botGame(Difficulty.HARD, 3)
        // Sinking a single-cell ship needs one tap; after that every shot misses.
        val single = fleet.first { it.size == 1 }
        tap(single[0]) // one ship sunk, then only misses
        // Cells next to the sunk ship are left out as well, so no tap lands on a cell that may
        // already be marked, which would be ignored.
        val water = ((0 until 100) - fleet.flatten().toSet() - around(single)).iterator()
        // Shoots water whenever it is the player's turn and moves the clock 700 ms at a time so
        // the HARD bot can take its shots, until the game is lost.
        while (compose.onAllNodesWithText("Поражение").fetchSemanticsNodes().isEmpty()) {
            if (compose.onAllNodesWithText(myTurn).fetchSemanticsNodes().isNotEmpty()) tap(water.next())
            compose.mainClock.advanceTimeBy(700)
        }
        compose.onAllNodesWithText("Потоплено кораблей соперника: 1 из 10")[0].assertExists()
        compose.onAllNodesWithText(" +5")[0].assertExists()
        // A loss with one enemy ship sunk pays 5 coins.
        assertEquals(coins + 5, vm.coins)
    }

    @Test fun shotOnShotCellIgnored() {
        val fleet = botGame(Difficulty.EASY, 11)
        val miss = ((0 until 100) - fleet.flatten().toSet()).first()
        tap(miss)
        compose.onNodeWithText("Ходит соперник…").assertExists()
        // Each check moves the clock 700 ms so the bot can fire until the turn comes back.
        compose.waitUntil(10_000) { compose.mainClock.advanceTimeBy(700); compose.onAllNodesWithText(myTurn).fetchSemanticsNodes().isNotEmpty() }
        tap(miss) // already shot: the turn stays
        compose.onNodeWithText(myTurn).assertExists()
    }

    // ---- online, against the stand-in server; the second client speaks HTTP ----

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val c = URL(server!!.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Unlike the room tests' helper, the status code is not added to the result.
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(text)
    }

    /** Starts the stand-in, signs the app up and registers a second player, who is then online. */
    private fun twoPlayers(): String {
        server = StubServer.start()
        System.setProperty("valdevik.server", server!!.url)
        vm.signUp("Аня", "anya@example.kz")
        // the sign-up's sync resumes on the main looper
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); runBlocking { vm.sea("poll") } != null }
        val bob = post("/api/register", JSONObject().put("name", "Бекзат").put("email", "bek@example.kz")
            .put("avatar", "🐻").put("recovery", "")).getString("token")
        post("/api/sea/poll", JSONObject(), bob)
        return bob
    }

    @Test fun onlineGamePlayedToTheEndPaysOnce() {
        val bob = twoPlayers()
        var game by mutableStateOf(0)
        // Raising visit changes the key, so SeaOnlineScreen is rebuilt with fresh state, as if the
        // game were opened again.
        var visit by mutableIntStateOf(0)
        compose.setContent {
            if (game == 0) SeaLobby(vm, {}, {}, { game = it })
            else key(visit) { SeaOnlineScreen(vm, game, {}, {}) }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Вызвать").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Вызвать").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Ждём ответа: Бекзат").fetchSemanticsNodes().isNotEmpty() }
        // The second player learns the game id from the invite in its own poll.
        val id = post("/api/sea/poll", JSONObject(), bob).getJSONObject("invite").getInt("game")
        post("/api/sea/respond", JSONObject().put("game", id).put("accept", true), bob)
        compose.waitUntil(10_000) { compose.onAllNodesWithText("В бой!").fetchSemanticsNodes().isNotEmpty() }
        assertEquals(id, game)
        val fleet = randomFleet(Random(5))
        // The second player's fleet is drawn from Random(5) and sent as lists of cell indices, so
        // the test knows every ship cell.
        post("/api/sea/place", JSONObject().put("game", id).put("ships", JSONArray(fleet.map { JSONArray(it) })), bob)
        compose.onNodeWithText("В бой!").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(myTurn).fetchSemanticsNodes().isNotEmpty() }
        val bobState = { post("/api/sea/state", JSONObject().put("game", id), bob) }
        for (cell in fleet.flatten()) {
            // a tap while the last shot is still in flight is dropped and the cell stays aimed for 4 s
            val hit = { bobState().getJSONObject("opp_shots").has("$cell") }
            // Repeats a tap until the second player's state records a shot on the cell under
            // opp_shots; each try waits up to 40 × 50 ms of real time and then moves the clock
            // 4100 ms.
            while (!hit()) {
                tap(cell)
                repeat(40) { if (!hit()) { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle() } }
                compose.mainClock.advanceTimeBy(4100)
            }
        }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Весь флот соперника на дне!").fetchSemanticsNodes().isNotEmpty() }
        // The second player's state shows it did not win.
        assertEquals(false, bobState().getBoolean("won"))
        compose.onAllNodesWithText(" +70")[0].assertExists()
        val coins = vm.coins
        visit++ // the finished game opened again pays nothing
        compose.waitForIdle()
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Весь флот соперника на дне!").fetchSemanticsNodes().isNotEmpty() }
        // No reward line appears the second time, and coins stay unchanged.
        assertEquals(0, compose.onAllNodesWithText(" +70").fetchSemanticsNodes().size)
        assertEquals(coins, vm.coins)
    }

    @Test fun declinedInviteClears() {
        val bob = twoPlayers()
        // The first player online from the second player's view is taken to be the app's player.
        val meId = post("/api/sea/online", JSONObject(), bob).getJSONArray("players").getJSONObject(0).getInt("id")
        val id = post("/api/sea/challenge", JSONObject().put("to", meId), bob).getInt("game")
        // The app has to poll before the challenge appears as vm.seaInvite.
        runBlocking { vm.seaPoll() }
        assertEquals(id, vm.seaInvite?.game)
        compose.setContent { SeaInviteDialog(vm) {} }
        compose.onNodeWithText("Бекзат вызывает на морской бой!").assertExists()
        compose.onNodeWithText("Отклонить").performClick()
        compose.waitUntil(10_000) { vm.seaInvite == null }
        assertNull(vm.seaInvite)
        // The second player's own poll then reports its invite as declined.
        assertEquals("declined", post("/api/sea/poll", JSONObject(), bob).getJSONObject("my_invite").getString("state"))
    }
}
