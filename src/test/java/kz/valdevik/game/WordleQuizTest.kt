/*
 * Compose UI tests of the Wordle and quiz screens under Robolectric, plus direct checks of
 * evaluate. Each test calls Words.init and builds a new GameViewModel. A Wordle test first writes
 * a one-word list into the private cache of Words under "en_easy" through reflection, so the
 * round's secret is that word, and the entry is removed after each test. Keys are pressed by
 * content description one letter at a time. enter() can advance the compose main clock so that
 * whatever follows a guess on screen has time to appear.
 */
package kz.valdevik.game

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LetterState.ABSENT
import kz.valdevik.game.data.LetterState.CORRECT
import kz.valdevik.game.data.LetterState.PRESENT
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Words
import kz.valdevik.game.data.evaluate
import kz.valdevik.game.ui.QuizScreen
import kz.valdevik.game.ui.WordleScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordleQuizTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * In JUnit the rule with the lower order is the outer one, so ComposeHost wraps the compose
     * rule.
     */
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createComposeRule()
    private lateinit var vm: GameViewModel

    // Words caches every list it reads; a one-word EN easy list makes the round's secret known.
    @Suppress("UNCHECKED_CAST")
    private val wordCache get() = Words::class.java.getDeclaredField("cache")
        .apply { isAccessible = true }.get(Words) as HashMap<String, List<String>>

    @Before fun setUp() {
        Words.init(app)
        vm = GameViewModel(app)
    }

    /**
     * The cache belongs to an object, so without this removal the one-word list would stay in
     * place for later tests in the same process.
     */
    @After fun tearDown() { wordCache.remove("en_easy") }

    private fun wordle(secret: String) {
        // Written before setContent, so the screen finds this list when it starts its round.
        wordCache["en_easy"] = listOf(secret)
        compose.setContent { WordleScreen(vm, Lang.EN, Difficulty.EASY, onBack = {}, openEnergy = {}) }
    }

    /**
     * Each character becomes its own description, e.g. "C", which is how the keyboard keys are
     * found.
     */
    private fun type(letters: String) = letters.forEach { compose.onNodeWithContentDescription("$it").performClick() }

    private fun enter(wait: Long = 0) {
        compose.onNodeWithContentDescription("Ввод").performClick()
        // With the default of 0 the clock does not move. guess() passes 3000 ms so the row's
        // result and any dialog are shown before the next step.
        compose.mainClock.advanceTimeBy(wait)
    }

    private fun guess(word: String) { type(word); enter(3000) }

    @Test fun wordleWonPaysCoinsAndShowsResult() {
        wordle("CRANE")
        val before = vm.coins
        guess("CRANE")
        compose.onNodeWithText("Угадано с 1-й попытки").assertExists()
        // The reward text is matched with its leading space.
        compose.onNodeWithText(" +100").assertExists()
        compose.onNodeWithText("Побед подряд: 1").assertExists()
        assertEquals(before + 100, vm.coins)
    }

    @Test fun wordleLostAfterSixGuessesShowsTheWord() {
        wordle("CRANE")
        val before = vm.coins
        // Six guesses, none equal to CRANE, use up every attempt.
        listOf("ABCDE", "FGHIJ", "KLMOP", "QRSTU", "VWXYZ", "BDFGH").forEach(::guess)
        compose.onNodeWithText("Слово не угадано").assertExists()
        compose.onNodeWithText(" +5").assertExists()
        // Collects the text of every node under the dialog and joins it without separators, so the
        // label and the word run together in the check below.
        val shown = compose.onAllNodes(hasAnyAncestor(isDialog())).fetchSemanticsNodes()
            .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.joinToString("")
        assertTrue(shown, "Загаданное словоCRANE" in shown)
        assertEquals(before + 5, vm.coins)
        assertEquals(0, vm.streak)
    }

    @Test fun shortAndRepeatedWordsAreRefusedWithoutUsingATry() {
        wordle("CRANE")
        guess("ABCDE")
        // The same word is typed again and entered without waiting, which should be refused as a
        // repeat.
        type("ABCDE")
        enter()
        compose.onNodeWithText("Это слово уже было").assertExists()
        // Five erases clear the refused word from the row.
        repeat(5) { compose.onNodeWithContentDescription("Стереть букву").performClick() }
        type("CRA")
        enter()
        compose.onNodeWithText("Недостаточно букв").assertExists()
        // "NE" completes the "CRA" still in the row to CRANE, which is expected on the second try
        // because neither refusal used one.
        guess("NE")
        compose.onNodeWithText("Угадано с 2-й попытки").assertExists()
    }

    @Test fun hintCostsCoinsAndIsRefusedWhenShort() {
        wordle("CRANE")
        val hint = compose.onNodeWithContentDescription("Подсказка за 20 монет")
        hint.performClick()
        // A 20-coin hint leaving 30 means this test counts on a new view model starting with 50
        // coins.
        assertEquals(30, vm.coins)
        // 30 - 20 = 10 coins, fewer than the hint costs, so the second press must be refused and
        // leave the balance at 10.
        vm.spendCoins(20)
        hint.performClick()
        compose.onNodeWithText("Не хватает монеток").assertExists()
        assertEquals(10, vm.coins)
    }

    @Test fun quizAnsweredToTheEndPaysTheReward() {
        val bank = Words.quizBank(QuizKind.PDD, Difficulty.EASY)
        compose.setContent { QuizScreen(vm, QuizKind.PDD, Difficulty.EASY, onBack = {}, openEnergy = {}) }
        val before = vm.coins
        repeat(10) { i ->
            val item = bank.first { compose.onAllNodesWithText(it.question.text).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(item.right.text).performScrollTo().performClick()
            // Only the tenth question (i == 9) shows the result button; the others move to the
            // next question.
            compose.onNodeWithText(if (i == 9) "Показать результат" else "Следующий вопрос").performScrollTo().performClick()
        }
        compose.onNodeWithText("10 из 10").assertExists()
        // Ten right answers out of ten on EASY are expected to pay 70 coins.
        compose.onNodeWithText(" +70").assertExists()
        assertEquals(before + 70, vm.coins)
        // One finished quiz is expected to count as one step for today.
        assertEquals(1, vm.todaySteps)
    }

    /**
     * evaluate takes the guess first and the answer second: in "PAPER" against "PLANT", the A at
     * index 1 is found at index 2 of the answer.
     */
    @Test fun evaluateCountsRepeatedLettersOnce() {
        // The second P finds no P left once the first is matched in place.
        assertEquals(listOf(CORRECT, PRESENT, ABSENT, ABSENT, ABSENT), evaluate("PAPER", "PLANT"))
        // Two Ls in the answer: both misplaced Ls of the guess are marked.
        assertEquals(listOf(PRESENT, PRESENT, ABSENT, ABSENT, ABSENT), evaluate("LLAMA", "HELLO"))
        // One E in the answer, matched in place at the end: the earlier Es stay absent.
        assertEquals(listOf(ABSENT, ABSENT, PRESENT, ABSENT, CORRECT), evaluate("EERIE", "CRANE"))
        // One E, not in place: only the first misplaced E is marked.
        assertEquals(listOf(ABSENT, ABSENT, PRESENT, ABSENT, PRESENT), evaluate("SPEED", "ABIDE"))
    }
}
