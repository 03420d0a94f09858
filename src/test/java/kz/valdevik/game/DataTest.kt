/*
 * Checks GameViewModel's rules and the data helpers directly, without screens: energy spending and
 * regaining over time, paid refills, game rewards, daily tasks and the chest, avatar purchases,
 * the math quiz's root questions, leaderboard JSON parsing and resource names. Each test seeds
 * state by writing preferences before constructing a model, since a model built afterwards
 * reflects them, and a second model reads what the first saved. Balances assume the fresh defaults
 * of 50 coins, 20 gems and 5 energy, which the sums asserted below bear out.
 */
package kz.valdevik.game

import android.app.Application
import android.content.Context
import java.time.LocalDate
import kotlin.random.Random
import kz.valdevik.game.data.AVATARS
import kz.valdevik.game.data.CalDay
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.King
import kz.valdevik.game.data.LOGIN_TASK
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LbEntry
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.Prize
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.SeasonCalendar
import kz.valdevik.game.data.UiLang
import kz.valdevik.game.data.Words
import kz.valdevik.game.data.buildMathQuiz
import kz.valdevik.game.data.parseLeaderboard
import kz.valdevik.game.data.tasksFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("valdevik", Context.MODE_PRIVATE)
    private val minute = 60_000L

    @Before fun setUp() {
        System.setProperty("valdevik.server", "http://127.0.0.1:9") // a closed port: nothing leaves the machine
        Words.init(app)
    }

    /**
     * A fresh model each call; one built later starts from whatever earlier models saved to
     * preferences.
     */
    private fun model() = GameViewModel(app)

    @Test fun startGameSpendsEnergyAndTickRegainsOnePer20MinutesUpTo5() {
        val vm = model()
        // Five starts spend the full default of five; the sixth is refused and energy stays at
        // zero.
        repeat(5) { assertTrue(vm.startGame()) }
        assertFalse(vm.startGame())
        assertEquals(0, vm.energy)

        val t = System.currentTimeMillis()
        // Two energy stamped at t: the regain clock counts from this timestamp.
        prefs.edit().putInt("energy", 2).putLong("energyTs", t).commit()
        val vm2 = model()
        // 45 minutes hold two whole 20-minute periods, so 2 + 2 = 4.
        vm2.tick(t + 45 * minute)
        assertEquals(4, vm2.energy)
        assertEquals(15 * minute, vm2.msToNextEnergy) // the 5 minutes past the second period carry over
        // 300 minutes would add fifteen, but energy caps at five and the countdown then reads
        // zero.
        vm2.tick(t + 300 * minute)
        assertEquals(5, vm2.energy)
        assertEquals(0L, vm2.msToNextEnergy)
    }

    @Test fun energyBoughtForCoinsOrRefilledForGemsOnlyWithThePrice() {
        // Just enough for one of each: the zero balances afterwards show 40 coins buy one energy
        // and 30 gems buy a full refill.
        prefs.edit().putInt("coins", 40).putInt("gems", 30).putInt("energy", 1)
            .putLong("energyTs", System.currentTimeMillis()).commit()
        val vm = model()
        assertTrue(vm.buyEnergyForCoins())
        assertEquals(0, vm.coins); assertEquals(2, vm.energy)
        // With 0 coins the purchase is refused and energy is unchanged.
        assertFalse(vm.buyEnergyForCoins())
        assertEquals(2, vm.energy)
        assertTrue(vm.refillEnergyForGems())
        assertEquals(0, vm.gems); assertEquals(5, vm.energy)
        vm.startGame()
        // At 0 gems the refill is refused even though energy is below five.
        assertFalse(vm.refillEnergyForGems())
        assertEquals(4, vm.energy)
    }

    @Test fun finishWordleWinLossAndForeignDoubling() {
        val vm = model()
        vm.chooseUiLang(UiLang.RU)
        // Under the Russian UI, a Russian medium win in two tries pays 80 coins and a gem; a
        // Kazakh hard win in one try pays 200 and 4.
        assertEquals(Reward(80, 1), vm.finishWordle(Lang.RU, Difficulty.MEDIUM, won = true, attempts = 2))
        assertEquals(Reward(200, 4), vm.finishWordle(Lang.KZ, Difficulty.HARD, won = true, attempts = 1))
        assertEquals(2, vm.streak)
        // Losses pay coins only and end the win streak; the Kazakh loss pays 10, double the
        // English loss's 5.
        assertEquals(Reward(5, 0), vm.finishWordle(Lang.EN, Difficulty.EASY, won = false, attempts = 6))
        assertEquals(Reward(10, 0), vm.finishWordle(Lang.KZ, Difficulty.EASY, won = false, attempts = 6))
        assertEquals(0, vm.streak)
        // Six slots for one to six tries: the one-try and two-try wins fill one slot each, and
        // losses add nothing.
        assertEquals(listOf(1, 1, 0, 0, 0, 0), vm.distribution.toList())
        // 50 + 80 + 200 + 5 + 10 = 345 coins; 20 + 1 + 4 = 25 gems.
        assertEquals(345, vm.coins)
        assertEquals(25, vm.gems)
    }

    @Test fun quizAndPuzzleRewardsAndStepGemsWithFifthStepBonus() {
        val vm = model()
        // Quiz pay follows the right share: 10 of 10 on hard pays 70 and 3 gems, while 6 of 10 on
        // hard pays only 30 and none.
        assertEquals(Reward(70, 3), vm.finishQuiz(QuizKind.MATH, Difficulty.HARD, 10, 10))
        assertEquals(Reward(35, 1), vm.finishQuiz(QuizKind.GEO, Difficulty.MEDIUM, 7, 10))
        assertEquals(Reward(30, 0), vm.finishQuiz(QuizKind.PDD, Difficulty.HARD, 6, 10))
        assertEquals(Reward(35, 0), vm.finishPuzzle(PuzzleKind.ANAGRAM, Difficulty.HARD, 7))
        assertEquals(Reward(70, 13), vm.finishPuzzle(PuzzleKind.SUDOKU, Difficulty.HARD, 10)) // fifth step: +10
        assertEquals(Reward(70, 1), vm.finishPuzzle(PuzzleKind.PAIRS, Difficulty.EASY, 12)) // no bonus after five
        // Six finishes, yet the day's steps stop at five.
        assertEquals(5, vm.todaySteps)
        assertEquals(6, vm.level)
        // 50 + 70 + 35 + 30 + 35 + 70 + 70 = 360 coins; 20 + 3 + 1 + 13 + 1 = 38 gems.
        assertEquals(360, vm.coins)
        assertEquals(38, vm.gems)
    }

    @Test fun finishSeaBotPaysByScore() {
        val vm = model()
        assertEquals(Reward(70, 3), vm.finishSeaBot(Difficulty.HARD, won = true, sunk = 3))
        // An easy loss with 12 sunk still pays 45, so 50 + 70 + 45 = 165.
        assertEquals(Reward(45, 0), vm.finishSeaBot(Difficulty.EASY, won = false, sunk = 12))
        assertEquals(165, vm.coins)
    }

    @Test fun dailyTaskClaimedOnceAndChest() {
        val vm = model()
        assertTrue(vm.canClaim(LOGIN_TASK)) // the first launch of the day counts the login
        vm.claim(LOGIN_TASK)
        // The second claim of the same task pays nothing: 50 + 20 = 70.
        vm.claim(LOGIN_TASK)
        assertEquals(70, vm.coins)
        // Only the login task is claimed, so the chest isn't ready and opening it pays nothing.
        assertFalse(vm.chestReady)
        vm.claimChest()
        assertEquals(70, vm.coins)

        // Marking every main task claimed in preferences makes the next model see the chest as
        // ready.
        prefs.edit().putStringSet("claimed", vm.tasks.main.map { it.id }.toSet()).commit()
        val vm2 = model()
        assertTrue(vm2.chestReady)
        vm2.claimChest()
        // Opened twice, paid once: 70 + 50 = 120 coins and 20 + 3 = 23 gems.
        vm2.claimChest()
        assertEquals(120, vm2.coins)
        assertEquals(23, vm2.gems)
    }

    @Test fun tasksOfADayBeforeTheAnchorStayTheSameAfterARestart() {
        val day = LocalDate.of(2026, 10, 20)
        tasksFor(day.minusDays(1)) // the app stays open past midnight
        val seen = tasksFor(day)
        // The file-level task cache in TasksKt, reached by reflection.
        val cache = Class.forName("kz.valdevik.game.data.TasksKt").getDeclaredField("cache")
        (cache.apply { isAccessible = true }.get(null) as HashMap<*, *>).clear() // a restart
        // The day's tasks come out the same whether or not the previous day was worked out first,
        // so they rest on the date alone.
        assertEquals(seen, tasksFor(day))
    }

    @Test fun buyAvatarForCoinsForGemsNotAffordableAndKingOnly() {
        // Enough for exactly one coin avatar and one gem avatar.
        prefs.edit().putInt("coins", 100).putInt("gems", 60).commit()
        val vm = model()
        fun a(e: String) = AVATARS.first { it.emoji == e }
        // The penguin takes all 100 coins and becomes the current avatar; the unicorn then takes
        // all 60 gems.
        assertTrue(vm.buyAvatar(a("🐧")))
        assertEquals(0, vm.coins); assertEquals("🐧", vm.avatar)
        assertTrue(vm.buyAvatar(a("🦄")))
        assertEquals(0, vm.gems); assertEquals("🦄", vm.avatar)
        // At zero balances the next two are refused, and so is the crown.
        assertFalse(vm.buyAvatar(a("🐼")))
        assertFalse(vm.buyAvatar(a("🐲")))
        assertFalse(vm.buyAvatar(a("👑")))
        // Owned keeps the starting fox first, then purchases in the order made.
        assertEquals(listOf("🦊", "🐧", "🦄"), vm.owned.toList())
    }

    @Test fun mathRootsQuestionOffersTheRightPairOnce() {
        // A hundred seeded hard quizzes, keeping every roots question among them.
        val roots = (0 until 100).flatMap { buildMathQuiz(Difficulty.HARD, Random(it)) }.filter { it.text.startsWith("Корни") }
        assertTrue(roots.isNotEmpty())
        // Splits an option into its roots and sorts them, so the same pair written in either order
        // compares equal.
        val pair = { o: String -> o.split("; ").sorted() }
        for (q in roots) {
            // Exactly one option may equal the correct pair in any order; the question text serves
            // as the failure message.
            assertEquals(q.text, 1, q.options.count { pair(it) == pair(q.options[q.correct]) })
        }
    }

    @Test fun parseLeaderboardFullAndWithKeysMissing() {
        val full = JSONObject("""{
            "top":[{"rank":1,"name":"Aru","avatar":"🐼","points":90,"games":12,"wins":7,"level":30,"me":false,
                    "full_days":4,"missed":1,"today":3}],
            "me":{"rank":5,"name":"Me","avatar":"🦉","points":40,"games":6,"wins":2,"level":9,"me":true},
            "players":17,"month":"2026-05","days_left":9,
            "king":{"month":"2026-04","id":3,"name":"Dana","avatar":"🦁","coins":800,"me":false},
            "my_prize":{"month":"2026-04","place":2,"coins":500},
            "calendar":{"days":[{"day":1,"n":5,"s":"full"}],"need_today":2,"repairs_left":1,"freezes_held":1},
            "max_freezes":3}""")
        // The calendar's last field is filled from the top-level max_freezes, not from inside
        // calendar.
        assertEquals(
            Leaderboard(
                top = listOf(LbEntry(1, "Aru", "🐼", 90, 12, 7, 30, false, 4, 1, 3)),
                me = LbEntry(5, "Me", "🦉", 40, 6, 2, 9, true),
                players = 17, month = "2026-05", daysLeft = 9,
                king = King("2026-04", 3, "Dana", "🦁", 800, false),
                myPrize = Prize("2026-04", 2, 500),
                calendar = SeasonCalendar(listOf(CalDay(1, 5, "full")), 2, 1, 1, 3),
            ),
            parseLeaderboard(full),
        )
        // An empty object parses to an empty board with no own row and zero players.
        assertEquals(Leaderboard(emptyList(), null, 0), parseLeaderboard(JSONObject("{}")))
        // Missing fields fall back to empty text, zeros, false and the fox avatar; with
        // max_freezes absent the calendar's freeze limit is 2.
        assertEquals(
            Leaderboard(listOf(LbEntry(2, "", "🦊", 0, 0, 0, 0, false)), null, 0, king = King("", 0, "", "🦊", 0, false),
                calendar = SeasonCalendar(emptyList(), 0, 0, 0, 2)),
            parseLeaderboard(JSONObject("""{"top":[{"rank":2}],"king":{},"calendar":{}}""")),
        )
    }

    /**
     * Each generated id must resolve in the packaged resources to the entry name it was generated
     * from.
     */
    @Test fun resourceIdsResolveToTheirNames() {
        val res = app.resources
        assertEquals("Valdevik", app.getString(R.string.app_name))
        assertEquals("app_name", res.getResourceEntryName(R.string.app_name))
        assertEquals("ic_launcher_background", res.getResourceEntryName(R.drawable.ic_launcher_background))
        assertEquals("ic_launcher_foreground", res.getResourceEntryName(R.drawable.ic_launcher_foreground))
        assertEquals("golos", res.getResourceEntryName(R.font.golos))
        assertEquals("ic_launcher", res.getResourceEntryName(R.mipmap.ic_launcher))
        assertEquals("Theme.Valdevik", res.getResourceEntryName(R.style.Theme_Valdevik))
        assertEquals("file_paths", res.getResourceEntryName(R.xml.file_paths))
    }
}
