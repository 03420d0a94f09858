/*
 * Plays multiplayer rooms (a quiz battle and a wordle duel) against a local StubServer, with the
 * app's GameViewModel as one player and a second player driven by plain HTTP under its own bearer
 * token. setUp starts the server, points the app at it through valdevik.server, signs the app up
 * and waits until its poll succeeds, then registers the rival and polls once for it; tearDown
 * stops the server. The state and player helpers read a room from the rival's side, where "me"
 * marks the rival. until alternates advancing the compose clock with real waiting, so both the
 * screens' polling and the network can make progress.
 */
package kz.valdevik.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Words
import kz.valdevik.game.ui.RoomInviteDialog
import kz.valdevik.game.ui.RoomLobby
import kz.valdevik.game.ui.RoomScreen
import kz.valdevik.stub.StubServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rooms against the stand-in server: the app's player and a second client that speaks HTTP. */
@RunWith(RobolectricTestRunner::class)
class RoomTest {
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var server: StubServer
    private lateinit var vm: GameViewModel
    private lateinit var rival: String // the second client's token

    @Before fun setUp() {
        server = StubServer.start()
        System.setProperty("valdevik.server", server.url)
        val app = RuntimeEnvironment.getApplication()
        Words.init(app)
        vm = GameViewModel(app)
        vm.signUp("Айгерим", "aigerim@example.kz")
        // vm.sea("poll") returns non-null only once sign-up has finished and the server accepts
        // the app's token.
        until { runBlocking { vm.sea("poll") } != null } // registered: the token works
        rival = post("/api/register", JSONObject().put("name", "Бауыржан").put("email", "b@example.kz")
            .put("avatar", "🐺").put("recovery", "")).getString("token")
        // One poll from the rival marks it online, so the app's lobby can list it.
        post("/api/sea/poll", JSONObject(), rival)
    }

    @After fun tearDown() = server.stop()

    private fun post(path: String, body: JSONObject, token: String? = null): JSONObject {
        val c = URL(server.url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        // Responses of 400 and above are read from the error stream so their bodies still parse;
        // the status code is added under "http".
        val text = (if (c.responseCode < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return JSONObject(text).put("http", c.responseCode)
    }

    private fun state(room: Int) = post("/api/room/state", JSONObject().put("room", room), rival)
    /**
     * "me" is true for the rival, the owner of the token, so player(room, true) is the rival and
     * player(room, false) is the app's player.
     */
    private fun player(room: Int, me: Boolean) = state(room).getJSONArray("players").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getBoolean("me") == me }
    }

    /** Lets the screens' polls and the network run until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        // The deadline uses wall-clock time, 20 s in all; each pass moves virtual time 100 ms,
        // waits for the UI to settle and sleeps 5 ms for the server threads.
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            Thread.sleep(5)
        }
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Takes the first player the rival sees online, which is expected to be the app's player, the
     * only other account.
     */
    private fun appId() = post("/api/sea/online", JSONObject(), rival).getJSONArray("players").getJSONObject(0).getInt("id")

    /** The rival creates a room inviting the app's player. */
    private fun rivalCreates(kind: String, payload: Any) = post("/api/room/create", JSONObject().put("kind", kind)
        .put("players", JSONArray(listOf(appId()))).put("difficulty", "easy").put("title", "Т").put("lang", "ru")
        .put("payload", payload), rival).getInt("room")

    @Test fun quizBattleCreatedByTheAppPlaysToResultsAndPaysOnce() {
        var room by mutableIntStateOf(0)
        compose.setContent {
            // onOpen stores the room id, which switches the content from the lobby to the room
            // screen.
            if (room == 0) RoomLobby(vm, "quiz", onBack = {}, onOpen = { room = it })
            else RoomScreen(vm, room, onBack = {}, onDone = {})
        }
        until { shown("Бауыржан") }
        scrollClick("Бауыржан")
        // The button's count reflects the one player selected above.
        scrollClick("Позвать (1)")
        until { room > 0 }
        // the rival is invited and joins over HTTP; then the host starts
        assertEquals(room, post("/api/sea/poll", JSONObject(), rival).getJSONObject("room_invite").getInt("room"))
        post("/api/room/respond", JSONObject().put("room", room).put("accept", true), rival)
        until { shown("Начать (2)") }
        scrollClick("Начать (2)")
        // Polling the state stops the test from reading the payload before the game has started.
        until { state(room).getString("state") == "playing" }
        val questions = state(room).getJSONArray("payload")
        assertEquals(10, questions.length())
        // the rival lets every question time out
        post("/api/room/progress", JSONObject().put("room", room).put("answers", JSONArray(List(10) { -1 }))
            .put("ms", JSONArray(List(10) { 15000 })), rival)
        val coins = vm.coins
        for (i in 0 until 10) {
            until { shown("Вопрос ${i + 1} из 10") }
            // The correct index picks the option letter: 0 is "А" and 2 is "В".
            scrollClick("АБВГ"[questions.getJSONObject(i).getInt("correct")].toString())
        }
        until { shown("Победа!") }
        assertEquals(1, player(room, false).getInt("place"))
        assertEquals(2, player(room, true).getInt("place"))
        // Winning the room adds 60 coins.
        assertEquals(coins + 60, vm.coins)
        // the same room settles only once
        assertNull(vm.finishRoom(room, "quiz", 1, false, true))
        assertEquals(coins + 60, vm.coins)
    }

    @Test fun wordleDuelWonByTheAppsPlayer() {
        var room by mutableIntStateOf(0)
        compose.setContent {
            if (room == 0) RoomLobby(vm, "wordle", onBack = {}, onOpen = { room = it })
            else RoomScreen(vm, room, onBack = {}, onDone = {})
        }
        until { shown("Бауыржан") }
        scrollClick("Бауыржан")
        scrollClick("Вызвать")
        until { room > 0 }
        post("/api/room/respond", JSONObject().put("room", room).put("accept", true), rival)
        val word = state(room).getJSONObject("payload").getString("word")
        // Sent as the rival's only guess, so the app's screen shows one attempt used.
        val miss = "ЪЪЪЪЪ"
        post("/api/room/progress", JSONObject().put("room", room).put("guesses", JSONArray(listOf(miss))), rival)
        until { shown("попыток: 1 из 6") } // the rival's strip above the board
        // The word is typed on the on-screen keyboard, whose keys are found by their letter
        // descriptions, then submitted with the Enter key.
        word.forEach { compose.onNodeWithContentDescription("$it").performClick() }
        compose.onNodeWithContentDescription("Ввод").performClick()
        until { player(room, false).getBoolean("won") }
        // The app's exact guess is stored as the row "ccccc".
        assertEquals("ccccc", player(room, false).getJSONArray("rows").getString(0))
        val coins = vm.coins
        // Six misses use up the rival's attempts, which ends the duel with the app's player first.
        post("/api/room/progress", JSONObject().put("room", room).put("guesses", JSONArray(List(6) { miss })), rival)
        until { shown("Победа!") }
        assertEquals(1, player(room, false).getInt("place"))
        assertEquals(coins + 60, vm.coins)
    }

    @Test fun declinedInviteCancelsTheDuel() {
        // This poll marks the app's player online so appId can find it.
        runBlocking { vm.seaPoll() } // seen online
        val room = rivalCreates("wordle", JSONObject().put("word", "радио"))
        // A second poll fetches the invite the rival has just created.
        runBlocking { vm.seaPoll() }
        assertEquals(room, vm.roomInvite?.room)
        var opened = 0
        // The callback runs only when an invite is accepted; opened stays 0 on decline.
        compose.setContent { RoomInviteDialog(vm) { opened = it } }
        compose.onNodeWithText("Не сейчас").performClick()
        until { vm.roomInvite == null }
        assertEquals("cancelled", state(room).getString("state"))
        assertEquals(0, opened)
    }

    @Test fun leavingMidGameTakesTheLastPlace() {
        runBlocking { vm.seaPoll() }
        // A ten-question payload whose correct option is always index 0, so the rival's all-zero
        // answers are all right.
        val quiz = JSONArray(List(10) { JSONObject().put("text", "Q$it").put("options", JSONArray(listOf("a", "b", "c", "d"))).put("correct", 0) })
        val room = rivalCreates("quiz", quiz)
        runBlocking { vm.seaPoll() }
        var room2 by mutableIntStateOf(0)
        var left = false
        compose.setContent {
            // Accepting through the dialog yields the room id, which shows RoomScreen for it.
            RoomInviteDialog(vm) { room2 = it }
            if (room2 > 0) RoomScreen(vm, room2, onBack = { left = true }, onDone = {})
        }
        compose.onNodeWithText("Играть").performClick()
        until { room2 == room }
        post("/api/room/start", JSONObject().put("room", room), rival)
        until { shown("Вопрос 1 из 10") }
        // Back during play asks for confirmation before the player gives up the game.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Сдаться?").assertExists()
        compose.onNodeWithText("Выйти").performClick()
        until { left }
        assertEquals("left", player(room, false).getString("status"))
        // Once the rival finishes, the room is done; the player who stayed takes first place and
        // the one who left takes second.
        post("/api/room/progress", JSONObject().put("room", room).put("answers", JSONArray(List(10) { 0 }))
            .put("ms", JSONArray(List(10) { 1000 })), rival)
        assertEquals("done", state(room).getString("state"))
        assertEquals(1, player(room, true).getInt("place"))
        assertEquals(2, player(room, false).getInt("place"))
    }
}
