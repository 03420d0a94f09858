/*
 * Tests screens and model calls that talk to a local server started fresh for each test, with each
 * screen hosted alone through createComposeRule rather than inside MainActivity. ComposeHost sits
 * outside the compose rule in the chain, so the bare host activity is registered before that rule
 * launches it. A test either registers through the model with signedUp or calls Net directly to
 * put other players and results on the server, then polls with wait until the model's coroutines
 * and the server agree. Covered are leaderboard rows, the monthly prize, shop purchases and
 * limits, renaming, deleting the account and the update download with its hash check.
 */
package kz.valdevik.game

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Net
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.UpdateInfo
import kz.valdevik.game.data.Updater
import kz.valdevik.game.ui.LeaderboardScreen
import kz.valdevik.game.ui.PrizeDialog
import kz.valdevik.game.ui.ProfileScreen
import kz.valdevik.game.ui.ShopScreen
import kz.valdevik.game.ui.UpdateDialog
import kz.valdevik.stub.StubServer
import kz.valdevik.stub.StubUpdate
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetScreensTest {
    private val compose = createComposeRule()
    private val app: Application get() = RuntimeEnvironment.getApplication()

    @get:Rule val rules: RuleChain = RuleChain.outerRule(ComposeHost()).around(compose)
    private lateinit var stub: StubServer

    @Before fun up() {
        stub = StubServer.start()
        // Set before any model or Net call in the test, since the app's requests go to the address
        // in this property.
        System.setProperty("valdevik.server", stub.url)
    }

    @After fun down() {
        stub.stop()
        // Cleared so a later test can't pick up the address of this stopped server.
        System.clearProperty("valdevik.server")
    }

    /** A model signed up with the stand-in (registered, token held); a quiz of [played] right of 10 queued first. */
    private fun signedUp(played: Int = -1): GameViewModel {
        val vm = GameViewModel(app)
        // The quiz is finished before sign-up, so its result has to be sent once the token exists.
        if (played >= 0) vm.finishQuiz(QuizKind.GEO, Difficulty.EASY, played, 10)
        vm.signUp("Тест", "test@mail.example")
        // A non-blank recovery code means the registration reply has arrived and the token is
        // saved.
        wait { vm.recovery.isNotBlank() }
        return vm
    }

    /** Players the stand-in ranks for [game] this month (what the app's results have reached). */
    private fun players(game: String) = runBlocking { Net.leaderboard(null, "month", game).json!!.getInt("players") }

    /** Waits for the model's own coroutines too: they resume on the main looper, which the rule doesn't idle. */
    private fun wait(cond: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * True once any node has this text; unlike an assertion it doesn't throw, so wait can poll it.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun leaderboardShowsPodiumRowsAndOwnRow() {
        // Three rivals with three, two and one perfect geo quizzes at 60 points each, so 180, 120
        // and 60.
        runBlocking {
            for ((name, games) in listOf("Айгерим" to 3, "Болат" to 2, "Дана" to 1)) {
                // The empty last argument registers without a recovery code.
                val t = Net.register(name, "$name@mail.example", "🐼", "").json!!.getString("token")
                repeat(games) {
                    Net.result(t, JSONObject().put("game", "quiz_geo").put("won", true).put("correct", 10).put("total", 10)
                        .put("at", System.currentTimeMillis() / 1000))
                }
            }
        }
        val vm = signedUp(played = 1)
        // Four players once the model's queued quiz has reached the server.
        wait { players("all") == 4 }
        compose.setContent { LeaderboardScreen(vm) }
        // The leaderboard loads asynchronously, so the test waits for the podium's first place to
        // appear.
        wait { compose.onAllNodes(hasContentDescription("1 место: Айгерим, 180 очков")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("3 место: Дана, 60 очков").assertExists()
        // Easy quiz, 1 of 10: 60 * 0.1 * 0.7 = 4 points, fourth: the first row under the podium, marked as own.
        val list = compose.onNode(hasScrollToNodeAction())
        // Scrolls the list to the own row and fails if no such row exists.
        list.performScrollToNode(hasContentDescription("4 место: Тест, это ты, 4 очка"))
        compose.onNodeWithText("Тест (ты)").assertExists()
        // The total-players footer comes after the rows.
        list.performScrollToNode(hasText("Всего игроков: 4"))
    }

    @Test fun seasonPrizeIsClaimedOnce() {
        // A perfect easy quiz played before sign-up: 60 × 0.7 = 42 points.
        val vm = signedUp(played = 10)
        // One player on the summit board once that result is in.
        wait { players("summit") == 1 }
        // Five more games (60 points each) every day to the month's end on the stand-in's clock: no day missed.
        val zone = ZoneOffset.ofHours(5)
        // Today on the UTC+5 zone used for the server clock, so the loop's days match the days it
        // counts.
        val today = LocalDate.now(zone)
        val token = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE).getString("token", null)!!
        for (day in today.dayOfMonth..today.lengthOfMonth()) {
            val at = today.withDayOfMonth(day).atTime(12, 0).toInstant(zone).toEpochMilli()
            // The server's clock is set to noon of each day in turn, and the results carry the
            // same time in seconds, so every remaining day gets its five games.
            stub.clock = { at }
            repeat(5) { runBlocking { Net.result(token, JSONObject().put("game", "quiz_geo").put("won", true).put("correct", 10).put("total", 10).put("at", at / 1000)) } }
        }
        // With four days left including today, for instance: 42 + 300 × 4 = 1242.
        val points = 42 + 300 * (today.lengthOfMonth() - today.dayOfMonth + 1) // the easy quiz: 60 * 0.7
        // The stand-in's clock moves into next month: last month's summit ranks this player first.
        val next = today.withDayOfMonth(1).plusMonths(1)
        // Noon on the first of next month, which closes the month just played.
        stub.clock = { next.atTime(12, 0).toInstant(zone).toEpochMilli() }
        runBlocking { vm.loadLeaderboard("month", "summit") }
        // First place, and the king's coins equal this player's points for the month.
        assertEquals(1, vm.pendingPrize?.place)
        assertEquals(points, vm.pendingKing?.coins)
        // The dialog shows only while a prize is pending; its button calls claimPrize.
        compose.setContent { vm.pendingPrize?.let { PrizeDialog(it) { vm.claimPrize() } } }
        compose.onNodeWithText("Поздравляем, вы Царь горы!").assertExists()
        compose.onNodeWithText("каждый день без пропусков и $points монет за игры", substring = true).assertExists()
        compose.onNodeWithText("И аватар 👑 «Царь горы» — его нельзя купить.").assertExists()
        val coins = vm.coins; val gems = vm.gems
        compose.onNodeWithText("Забрать награду").performClick()
        compose.waitForIdle()
        // First place pays 1000 coins and 100 gems and adds the crown avatar.
        assertEquals(coins + 1000, vm.coins)
        assertEquals(gems + 100, vm.gems)
        assertTrue("👑" in vm.owned)
        assertNull(vm.pendingKing)
        // The same month's prize comes back from the server but is not offered or paid again.
        runBlocking { vm.loadLeaderboard("month", "summit") }
        assertNull(vm.pendingPrize)
        // The balance stays where the first claim left it.
        assertEquals(coins + 1000, vm.coins)
    }

    @Test fun avatarBoughtForCoinsAndOneTooDear() {
        val vm = GameViewModel(app)
        compose.setContent { ShopScreen(vm) }
        // A fresh model's 50 coins plus 100 from the exchange make 150.
        compose.onNodeWithText("20 кристаллов → 100 монет").performScrollTo().performClick()
        assertEquals(150, vm.coins)
        compose.onNodeWithText("Пингвин").performScrollTo().performClick()
        // The penguin costs 100, leaving 50, and becomes the current avatar.
        compose.onNodeWithText("Купить за 100").performClick()
        compose.waitForIdle()
        assertEquals(50, vm.coins)
        assertEquals("🐧", vm.avatar)
        compose.onNodeWithText("Лев").performScrollTo().performClick()
        // The lion costs 400, more than the 50 held, so a notice replaces the buy button.
        compose.onNodeWithText("Не хватает монет: нужно 400.").assertExists()
        compose.onNodeWithText("Купить за 400").assertDoesNotExist()
        // Dismissing the notice leaves balance and owned avatars untouched.
        compose.onNodeWithText("Понятно").performClick()
        compose.waitForIdle()
        assertEquals(50, vm.coins)
        assertFalse("🦁" in vm.owned)
    }

    @Test fun freezeBoughtThenRefusedPastTheLimit() {
        // Gems are seeded before the model is built, so it starts with 200.
        app.getSharedPreferences("valdevik", Context.MODE_PRIVATE).edit().putInt("gems", 200).commit()
        val vm = signedUp()
        compose.setContent { ShopScreen(vm) }
        // Each freeze costs 50 gems.
        val buy = { compose.onNodeWithText("Заморозка за 50 кристаллов").performScrollTo().performClick() }
        // A tap that lands while the screen is still settling is lost: tap again only then.
        val buyUntil = { cond: () -> Boolean ->
            var tries = 0
            while (tries++ < 3 && runCatching { buy(); wait(cond) }.isFailure) Unit
            wait(cond)
        }
        // Each buyUntil taps up to three times, treating a wait timeout as a lost tap, and its
        // final wait throws if the condition still fails. First buy: 200 → 150.
        buyUntil { shown("Заморозка куплена. Если пропустишь день, она его закроет.") }
        assertEquals(150, vm.gems)
        // Second buy: 150 → 100, two freezes held.
        buyUntil { vm.gems == 100 }
        // A third is refused at the two-freeze limit and no gems are taken.
        buyUntil { shown("Про запас можно держать не больше двух заморозок.") }
        assertEquals(100, vm.gems)
    }

    @Test fun renameTrimsToTwentyCharacters() {
        val vm = GameViewModel(app)
        compose.setContent { ProfileScreen(vm) }
        compose.onNodeWithText("Изменить имя").performClick()
        // Leading and trailing spaces are trimmed before the cut, so the saved name starts with a
        // letter.
        compose.onNode(hasSetTextAction()).performTextReplacement("   Очень-длинное-имя-игрока-123   ")
        compose.onNodeWithText("Сохранить").performClick()
        compose.waitForIdle()
        // The first 20 characters of the trimmed text.
        assertEquals("Очень-длинное-имя-иг", vm.playerName)
        compose.onNodeWithText("Очень-длинное-имя-иг").assertExists()
    }

    @Test fun deleteAccountReturnsToSignup() {
        val vm = signedUp()
        compose.setContent { ProfileScreen(vm) }
        compose.onNodeWithText("Удалить аккаунт").performScrollTo().performClick()
        // Confirming in the dialog deletes the account, after which the model asks for sign-up
        // again.
        compose.onNodeWithText("Удалить навсегда").performClick()
        wait { vm.needsSignup }
        // The stand-in forgot the account: the e-mail registers again without a recovery code.
        assertEquals(200, runBlocking { Net.register("Тест", "test@mail.example", "🦊", "").code })
    }

    private fun offeredUpdate(): UpdateInfo {
        // A version code one above the installed build, so the check offers it, with a 200
        // 000-byte payload to download.
        stub.update = StubUpdate(BuildConfig.VERSION_CODE + 1, "1.34", ByteArray(200_000) { (it % 251).toByte() })
        // The !! fails the test if no update is offered.
        return runBlocking { Updater.check(app) }!!
    }

    @Test fun updateDownloadedVerifiedAndHandedToInstaller() {
        val info = offeredUpdate()
        compose.setContent { UpdateDialog(info) {} }
        // The dialog names both the offered version and the installed one.
        compose.onNodeWithText("Версия 1.34 (у тебя ${BuildConfig.VERSION_NAME})").assertExists()
        compose.onNodeWithText("Скачать обновление").performClick()
        // The download and hash check run in the background; a started installer intent shows both
        // succeeded.
        wait { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The package is shared through the app's file provider authority, the package name plus
        // .files.
        assertEquals("${app.packageName}.files", intent.data!!.authority)
    }

    @Test fun updateWithWrongHashIsRefused() {
        // Only the expected digest changes; the server serves the same payload.
        val info = offeredUpdate().copy(sha256 = "0".repeat(64))
        compose.setContent { UpdateDialog(info) {} }
        compose.onNodeWithText("Скачать обновление").performClick()
        wait { shown("Не удалось скачать обновление. Проверь интернет и попробуй ещё раз.") }
        // No installer is started after the failed check.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
