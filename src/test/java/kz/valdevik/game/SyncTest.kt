/*
 * Each test starts a new StubServer and points the app at it through the valdevik.server system
 * property. It then drives GameViewModel, Net or Updater and checks both the replies and what
 * lands in the "valdevik" shared preferences: token, queue, recovery and profileDirty. View-model
 * work resumes on the main looper, so until() idles that looper in a polling loop. Tests that need
 * an account begin with signedUp(), and after each test the property is cleared and the server
 * stopped.
 */
package kz.valdevik.game

import android.content.Context
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.Net
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Updater
import kz.valdevik.game.data.gameToday
import kz.valdevik.stub.StubServer
import kz.valdevik.stub.StubUpdate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Sign-up, results, the leaderboard, account deletion and updates through the app's own code and the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access calls getSharedPreferences again and reads the same "valdevik" file
     * the view model writes.
     */
    private val prefs get() = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE)
    private lateinit var server: StubServer

    @Before fun start() {
        server = StubServer.start()
        // The server picks its own port when it starts, so the property can only be set once url
        // is known, and before any GameViewModel is built.
        System.setProperty("valdevik.server", server.url)
    }

    @After fun stop() {
        System.clearProperty("valdevik.server")
        server.stop()
    }

    private fun token() = prefs.getString("token", null)
    private fun queue() = prefs.getString("queue", null)

    /** Runs the main looper (where viewModelScope resumes) until [done] holds. */
    private fun until(done: () -> Boolean) {
        // The deadline is ten seconds from the first call; check throws IllegalStateException with
        // "timed out" once it passes.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Runs the main-looper tasks queued so far; the 10 ms sleep gives the network calls
            // time to finish before [done] is asked again.
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Signed up and synced (registered, profile pushed), so no sync holds the lock when a test calls in. */
    private fun signedUp() = GameViewModel(app).apply {
        signUp("Дана", "dana@mail.kz")
        // The default of true counts a missing profileDirty key as not yet pushed.
        until { token() != null && !prefs.getBoolean("profileDirty", true) }
    }

    @Test fun signUpRegistersAndStoresTokenAndRecovery() {
        val vm = signedUp()
        // Two groups of four capital letters or digits joined by a hyphen; the failure message
        // shows the code actually stored.
        assertTrue(vm.recovery, Regex("[A-Z0-9]{4}-[A-Z0-9]{4}").matches(vm.recovery))
        assertEquals(vm.recovery, prefs.getString("recovery", null))
        assertEquals(true, vm.online)
        assertEquals(200, runBlocking { Net.profile(token()!!, "Дана", "🦊", 1, 0) }.code)
    }

    @Test fun takenEmailRollsBackAndTheRecoveryCodeRestoresTheAccount() {
        // Registering through Net before any view model exists creates the account that the
        // sign-up below collides with.
        val first = runBlocking { Net.register("Арман", "arman@mail.kz", "🐼", "") }.json!!
        val oldToken = first.getString("token")
        val result = JSONObject().put("game", "quiz_geo").put("won", true).put("correct", 8).put("total", 10)
        assertEquals(200, runBlocking { Net.result(oldToken, result) }.code)

        val vm = GameViewModel(app)
        // The same address in different case; the expected email_taken and the lowercase lastEmail
        // show that the case is ignored.
        vm.signUp("Арман", "Arman@mail.kz")
        until { vm.authError != null }
        assertEquals("email_taken", vm.authError)
        assertTrue(vm.needsSignup)
        assertEquals("arman@mail.kz", vm.lastEmail)
        assertNull(token())

        // The recovery code is given lowercased and without its hyphen, and the sign-up is still
        // expected to restore the account.
        vm.signUp("Арман", "arman@mail.kz", first.getString("recovery").lowercase().replace("-", ""))
        until { token() != null }
        assertEquals(first.getString("recovery"), vm.recovery)
        // the same account: the game sent under the first token is on the board
        assertEquals(1, runBlocking { vm.loadLeaderboard("all", "quiz") }!!.me!!.games)
        // The token issued before the recovery sign-up is refused once a new one has been handed
        // out.
        assertEquals(401, runBlocking { Net.result(oldToken, result) }.code)
    }

    @Test fun finishedGameLeavesTheQueueAndShowsInTheLeaderboard() {
        val vm = signedUp()
        // Expected board points: (7 - 2 attempts) × 10 = 50, with no scaling for MEDIUM.
        vm.finishWordle(Lang.RU, Difficulty.MEDIUM, won = true, attempts = 2)
        // An empty JSON array in "queue" means the finished game has been sent.
        until { queue() == "[]" }
        val board = runBlocking { vm.loadLeaderboard("day", "wordle_ru") }!!
        assertEquals(1, board.players)
        assertEquals(50, board.top.single().points)
        assertTrue(board.me!!.me)
        runBlocking { vm.loadLeaderboard("month", "summit") }
        // The calendar is looked up by the day of the month from gameToday(), the app's game day.
        val today = gameToday().dayOfMonth
        assertEquals(1, vm.season!!.calendar!!.days.single { it.day == today }.games)
    }

    @Test fun unauthorizedSyncRegistersAgain() {
        val vm = signedUp()
        val old = token()!!
        // Deleting the account behind the view model's back makes its next call with this token
        // fail.
        runBlocking { Net.deleteAccount(old) } // the server forgets the account and its token
        vm.finishQuiz(QuizKind.GEO, Difficulty.EASY, correct = 8, total = 10)
        // A null token after the failed send shows that the view model dropped it.
        until { token() == null }
        assertNotEquals("[]", queue()) // the result waits
        // sync() is called directly and has to register anew and then send the waiting result.
        runBlocking { vm.sync() }
        assertNotNull(token())
        assertNotEquals(old, token())
        assertEquals("[]", queue())
    }

    @Test fun deleteAccountWipesLocalData() {
        val vm = signedUp()
        val old = token()!!
        // The balance is changed first, so the check that coins read 50 after deletion sees a
        // reset rather than an untouched value.
        vm.spendCoins(10)
        assertTrue(runBlocking { vm.deleteAccount() })
        assertTrue(vm.needsSignup)
        assertEquals("", vm.recovery)
        assertEquals(50, vm.coins)
        assertEquals("Игрок", vm.playerName)
        assertNull(token())
        assertEquals(401, runBlocking { Net.profile(old, "Дана", "🦊", 0, 0) }.code)
    }

    @Test fun updaterChecksAndVerifiesTheDownload() {
        assertNull(runBlocking { Updater.check(app) }) // nothing newer than the installed 34
        val apk = "a new build".toByteArray()
        // Setting update at run time makes the next version call offer 35 and the download call
        // serve these bytes.
        server.update = StubUpdate(35, "1.34", apk)
        val info = runBlocking { Updater.check(app) }!!
        assertEquals(35, info.versionCode)
        assertArrayEquals(apk, runBlocking { Updater.download(app, info) {} }!!.readBytes())
        // The copied info has a changed versionCode and sha256, and download gives null instead of
        // a file.
        assertNull(runBlocking { Updater.download(app, info.copy(versionCode = 36, sha256 = "0".repeat(64))) {} })
        // Raises the installed versionCode in the Robolectric package manager, so the 35 still on
        // offer is no longer newer.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 35 // 35 is installed
        assertNull(runBlocking { Updater.check(app) })
    }
}
