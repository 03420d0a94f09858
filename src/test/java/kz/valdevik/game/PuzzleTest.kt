/*
 * Plays each puzzle kind through PuzzleScreen under Robolectric and checks both the result text
 * and the coins credited on the GameViewModel. Every test first calls open, which loads Words,
 * builds a fresh view model, snapshots its coins and sets the screen; assertResult later compares
 * vm.coins with that snapshot. Helpers read semantics (text, content descriptions, the Selected
 * flag) to recover what a player would see: anagram letters, sudoku givens, card faces and the
 * order in which tiles light up. The LINK test points the app at a local StubServer through the
 * valdevik.server system property and clears it in finally.
 */
package kz.valdevik.game

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlin.random.Random
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.LINK_SECONDS
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.SudokuSolver
import kz.valdevik.game.data.Words
import kz.valdevik.game.data.linkTotal
import kz.valdevik.game.data.pairsScore
import kz.valdevik.game.ui.PuzzleScreen
import kz.valdevik.stub.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PuzzleTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit applies lower orders as outer rules, so ComposeHost is set up before the compose rule
     * and torn down after it.
     */
    @get:Rule(order = 0) val host = ComposeHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var vm: GameViewModel
    private var coinsBefore = 0
    /**
     * Set only by the screen's onBack callback; tests assert it to prove the screen asked to
     * leave.
     */
    private var left = false

    /**
     * The account lambda runs on the new view model before coinsBefore is read, so anything it
     * changes in coins is not counted as round payout.
     */
    private fun open(kind: PuzzleKind, d: Difficulty = Difficulty.EASY, account: GameViewModel.() -> Unit = {}) {
        Words.init(app)
        vm = GameViewModel(app).apply(account)
        coinsBefore = vm.coins
        compose.setContent { PuzzleScreen(vm, kind, d, onBack = { left = true }, openEnergy = {}) }
    }

    /** The round ended with [score] out of 10, paid 5 coins a point through finishPuzzle, and 20 more for a perfect 10. */
    private fun assertResult(score: Int) {
        compose.onNodeWithText("$score из 10").assertExists()
        // Worked numbers: a score of 8 expects +40 coins; a score of 10 expects 50 + 20 = +70.
        assertEquals(coinsBefore + score * 5 + if (score == 10) 20 else 0, vm.coins)
    }

    private fun click(text: String) = compose.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Builds the current anagram from the pool of letters, with a word of the list made of them. */
    private fun solveAnagram() {
        // Takes the text of every clickable node and keeps the one-character ones, treating them
        // as the letter pool; buttons with longer labels drop out.
        val pool = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString("") }
            .filter { it.length == 1 }
        // The word is the first in the EASY list for the UI language whose sorted letters equal
        // the sorted pool, so any anagram of the pool that is in the list would do.
        val word = Lang.valueOf(vm.uiLang.name).words(Difficulty.EASY).first { it.toList().sorted() == pool.map { l -> l[0] }.sorted() }
        // When a letter appears on several nodes, the last of them is tapped.
        word.forEach { compose.onAllNodesWithText(it.toString()).onLast().performClick() }
        click("Проверить")
        compose.onNodeWithText("Верно!").assertExists()
    }

    @Test fun anagramCorrectWordThenSkipsToResult() {
        open(PuzzleKind.ANAGRAM)
        solveAnagram()
        // One second lets the pause after a correct word pass before the counter is read.
        compose.mainClock.advanceTimeBy(1000)
        compose.onNodeWithText("Слово 2 из 10 · собрано 1").assertExists()
        // Nine skips cover words 2 to 10, so the round ends with exactly one word solved and a
        // score of 1.
        repeat(9) { click("Пропустить") }
        assertResult(1)
    }

    @Test fun leavingEarlyAsksAndSettlesThePartialScore() {
        open(PuzzleKind.ANAGRAM)
        solveAnagram()
        // Back in mid-round does not leave at once; it opens a confirmation naming the partial
        // score, and confirming pays 1 × 5 coins with no perfect bonus.
        compose.onNodeWithContentDescription("Назад").performClick()
        compose.onNodeWithText("Засчитаем то, что уже есть: 1 из 10.").assertExists()
        click("Выйти")
        assertTrue(left)
        assertEquals(coinsBefore + 5, vm.coins)
    }

    @Test fun sudokuCountsAWrongNumberAndScoresTheSolvedBoard() {
        open(PuzzleKind.SUDOKU)
        // Cells carry a 1-based description of the form "Клетка r-c:"; the text after ": " is the
        // given digit, and anything non-numeric is read as 0, an empty cell.
        val cell = { r: Int, c: Int -> compose.onNodeWithContentDescription("Клетка ${r + 1}-${c + 1}:", substring = true) }
        // More than 36 clickable nodes means the 36 cells plus the number pad have appeared, so
        // the board has loaded.
        compose.waitUntil(10_000) { compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().size > 36 }
        val grid = IntArray(36) { i ->
            cell(i / 6, i % 6).fetchSemanticsNode().config[SemanticsProperties.ContentDescription]
                .single().substringAfter(": ").toIntOrNull() ?: 0
        }
        // The test relies on SudokuSolver(6, 2, 3) filling this 6×6 board with the same digits the
        // game checks against.
        val solution = grid.copyOf().also { SudokuSolver(6, 2, 3).fill(it, Random(1)) }
        val blanks = grid.indices.filter { grid[it] == 0 }
        // onLast picks the pad button over any board cell that shows the same digit.
        val pad = { v: Int -> compose.onAllNodesWithText("$v").onLast().performClick() }

        cell(blanks[0] / 6, blanks[0] % 6).performClick()
        // solution % 6 + 1 is always a different digit in 1..6, so it counts as a mistake: a
        // correct 6 becomes 1, a correct 3 becomes 4.
        pad(solution[blanks[0]] % 6 + 1)
        compose.onNodeWithText("Ошибки: 1 из 3").assertExists()
        // Every blank is then filled correctly, including the first one, which still held the
        // wrong digit.
        for (i in blanks) {
            cell(i / 6, i % 6).performClick()
            pad(solution[i])
        }
        // Solved with one mistake: 10 - 2.
        assertResult(8)
    }

    @Test fun pairsMatchedAndScoredByMoves() {
        open(PuzzleKind.PAIRS)
        val card = { i: Int -> compose.onNodeWithContentDescription("Карточка ${i + 1}") }
        // Flips a card and returns the face text it shows after the click.
        val flip = { i: Int ->
            card(i).performClick()
            card(i).fetchSemanticsNode().config[SemanticsProperties.Text].single().text
        }
        val seen = arrayOfNulls<String>(12)
        val matched = HashSet<Int>()
        var moves = 0
        // First pass flips cards 0-1, 2-3 and so on, one move per pair; after a mismatch, 1000 ms
        // lets the cards turn back before the next flip.
        for (i in 0 until 12 step 2) {
            seen[i] = flip(i)
            seen[i + 1] = flip(i + 1)
            moves++
            if (seen[i] == seen[i + 1]) matched += listOf(i, i + 1) else compose.mainClock.advanceTimeBy(1000)
        }
        compose.onNodeWithText("Пар найдено: ${matched.size / 2} из 6").assertExists()
        for (i in 0 until 12) {
            if (i in matched) continue
            // Second pass uses the remembered faces: each unmatched card is flipped together with
            // its twin, one move per pair. If the first pass matched one pair, moves = 6 + 5 = 11.
            val j = (0 until 12).first { it != i && it !in matched && seen[it] == seen[i] }
            card(i).performClick(); card(j).performClick(); moves++
            matched += listOf(i, j)
        }
        // The expected score comes from pairsScore(6, moves) rather than a fixed number, because
        // the shuffle decides how many moves are needed.
        assertResult(pairsScore(6, moves))
    }

    /** Watches the tiles light up until the player's turn and returns their order. */
    private fun watchSequence(): List<Int> {
        // Steps the clock 50 ms at a time while the watching prompt is shown, and records a tile
        // each time the Selected tile changes to a new one.
        val order = mutableListOf<Int>()
        var lit = -1
        while (compose.onAllNodesWithText("Смотри внимательно…").fetchSemanticsNodes().isNotEmpty()) {
            compose.mainClock.advanceTimeBy(50)
            val now = (0 until 4).firstOrNull {
                compose.onNodeWithContentDescription("Плитка ${it + 1}").fetchSemanticsNode()
                    .config.getOrNull(SemanticsProperties.Selected) == true
            } ?: -1
            // Because lit falls back to -1 when no tile is selected, the same tile lighting twice
            // with a gap between is recorded twice.
            if (now != -1 && now != lit) order += now
            lit = now
        }
        return order
    }

    @Test fun sequenceRepeatedThenMistakenEndsOnTheLastLife() {
        open(PuzzleKind.SEQUENCE)
        // With auto-advance off, time moves only through advanceTimeBy, so watchSequence can
        // sample each flash.
        compose.mainClock.autoAdvance = false
        val first = watchSequence()
        assertEquals(3, first.size)
        first.forEach { compose.onNodeWithContentDescription("Плитка ${it + 1}").performClick() }
        compose.mainClock.advanceTimeBy(50)
        compose.onNodeWithText("Раунд 2 из 10").assertExists()
        val second = watchSequence()
        // Round 2 replays round 1's tiles first and then extends the sequence.
        assertEquals(first, second.take(3))
        // (second[0] + 1) % 4 + 1 is the label of the next tile after the expected one, wrapping
        // around, so the tap is always wrong: expected index 3 gives label 1.
        compose.onNodeWithContentDescription("Плитка ${(second[0] + 1) % 4 + 1}").performClick()
        compose.mainClock.advanceTimeBy(50)
        // EASY has one life: the round completed is the score.
        assertResult(1)
    }

    @Test fun linkCardsFromTheStandInAnsweredHintedAndTimedOut() {
        val server = StubServer.start()
        // The property is set before open builds the view model; finally clears it and stops the
        // server even when an assertion fails.
        System.setProperty("valdevik.server", server.url)
        try {
            open(PuzzleKind.LINK) { signUp("Дана", "dana@mail.kz") }
            // Waits for the first of three cards to arrive from the server.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Карточка 1 из 3").fetchSemanticsNodes().isNotEmpty() }
            // The answers of the card on screen, from the stand-in's own cards.
            val bank = JSONObject(StubServer::class.java.getResource("links.json")!!.readText()).getJSONArray("ru")
            // Finds the card in the server's own links.json whose four words are all on screen and
            // returns its first answer; it is called again for each card.
            val answer = {
                (0 until bank.length()).map { bank.getJSONObject(it) }.first { c ->
                    val w = c.getJSONArray("words")
                    (0 until 4).all { compose.onAllNodesWithText(w.getString(it)).fetchSemanticsNodes().isNotEmpty() }
                }.getJSONArray("answers").getString(0)
            }
            val field = compose.onNode(hasSetTextAction())
            // A wrong word is refused; the right one from the keyboard solves the card: 2 points.
            field.performTextReplacement("абракадабра")
            scrollClick("Ответить")
            compose.onNodeWithText("Не то. Попробуй ещё.").assertExists()
            field.performTextReplacement(answer())
            // The keyboard action submits the answer just as the button does.
            field.performImeAction()
            compose.onNodeWithText("Верно!").assertExists()
            scrollClick("Следующая карточка")
            // A hint, then the button: 1 point.
            scrollClick("Подсказка: открыть букву")
            // The upper-cased answer is submitted after a letter is revealed; the test then goes
            // straight on to the next card.
            field.performTextReplacement(answer().uppercase())
            scrollClick("Ответить")
            scrollClick("Следующая карточка")
            // Time runs out: 0 points.
            compose.mainClock.advanceTimeBy(LINK_SECONDS * 1000L + 500)
            compose.onNodeWithText("Время вышло", substring = true).assertExists()
            scrollClick("Показать результат")
            // The expected total is computed with linkTotal(3, 3) instead of being hard-coded.
            assertResult(linkTotal(3, 3))
        } finally {
            System.clearProperty("valdevik.server")
            server.stop()
        }
    }

    @Test fun linkWithoutServerShowsOfflineMessage() {
        open(PuzzleKind.LINK)
        // No valdevik.server property is set here, so the LINK puzzle cannot load and shows the
        // offline message.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Нет связи с сервером", substring = true).fetchSemanticsNodes().isNotEmpty() }
        click("Вернуться к играм")
        assertTrue(left)
        // System Back leaves as the button does: the game that never loaded is not recorded.
        left = false
        // System Back goes through the activity's dispatcher, the same path the device button
        // takes.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(left)
        // vm.level stays 0, so the unloaded game counted for nothing.
        assertEquals(0, vm.level)
    }
}
