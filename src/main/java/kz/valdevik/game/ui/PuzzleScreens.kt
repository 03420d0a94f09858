/*
 * Runs the five puzzle games and settles each round with the view model. PuzzleScreen keys
 * PuzzleRound on a session counter, so every replay starts with new state. PuzzleRound owns the
 * round-wide state: the score so far, the reward, the final score, the leave dialog and the
 * offline flag. It hands current and finish to the round composable chosen by kind. Each round
 * writes its progress into current and calls finish once it ends. The first finish pays out
 * through finishPuzzle and switches the view to PuzzleResult. Playing again must pass
 * vm.startGame; otherwise the energy screen opens.
 */
package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.LINK_SECONDS
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LinkCard
import kz.valdevik.game.data.PUZZLE_TOTAL
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.Sudoku
import kz.valdevik.game.data.anagramSeconds
import kz.valdevik.game.data.buildAnagrams
import kz.valdevik.game.data.buildPairs
import kz.valdevik.game.data.buildSequence
import kz.valdevik.game.data.buildSudoku
import kz.valdevik.game.data.linkCardScore
import kz.valdevik.game.data.linkMatches
import kz.valdevik.game.data.linkTotal
import kz.valdevik.game.data.pairsCount
import kz.valdevik.game.data.pairsScore
import kz.valdevik.game.data.sequenceLives
import kz.valdevik.game.data.sequenceSpeed
import kz.valdevik.game.data.sequenceTiles
import kz.valdevik.game.data.sudokuMistakes
import kz.valdevik.game.data.sudokuScore
import kz.valdevik.game.data.tr

/** A puzzle game: the round, and after it the result with "play again", which costs energy. */
@Composable
fun PuzzleScreen(
    vm: GameViewModel,
    kind: PuzzleKind,
    difficulty: Difficulty,
    onBack: () -> Unit,
    openEnergy: () -> Unit,
) {
    // Bumping this counter changes the key below, so a new round starts with everything fresh.
    val session = remember { mutableIntStateOf(0) }
    key(session.intValue) {
        PuzzleRound(vm, kind, difficulty, onBack) {
            // If startGame returns false the counter stays the same, so the result screen remains
            // under whatever openEnergy shows.
            if (vm.startGame()) session.intValue++ else openEnergy()
        }
    }
}

/** Settles the round: the score is paid through finishPuzzle and the result is shown. */
private fun puzzleRoundFinish(
    vm: GameViewModel,
    kind: PuzzleKind,
    difficulty: Difficulty,
    reward: MutableState<Reward?>,
    finalScore: MutableIntState,
    score: Int,
) {
    // PuzzleResult reads finalScore. Setting reward to non-null is what takes PuzzleRound out of
    // the game and into the result view.
    finalScore.intValue = score
    reward.value = vm.finishPuzzle(kind, difficulty, score)
}

/**
 * Reads intValue inside the lambda, so the label updates as the count changes; the total 10 is
 * fixed.
 */
private val PuzzleCountText: @Composable (MutableIntState) -> Unit = { current ->
    Text(
        tr(
            "Засчитаем то, что уже есть: ${current.intValue} из 10.",
            "Қазіргі нәтиже есептеледі: 10 ішінен ${current.intValue}.",
        ),
        style = Type.body,
    )
}

/**
 * Holds one round from start to result. It picks the game by kind and gives it current for
 * progress and finish for the end. The header back button and the system back both go through
 * requestExit.
 */
@Composable
private fun PuzzleRound(
    vm: GameViewModel,
    kind: PuzzleKind,
    difficulty: Difficulty,
    onExit: () -> Unit,
    onRestart: () -> Unit,
) {
    // True while the leave confirmation is shown.
    val confirmLeave = remember { mutableStateOf(false) }
    // What the round has scored so far; leaving early settles the round with it.
    val current = remember { mutableIntStateOf(0) }
    // Null while the round runs. Only finish and the leave button set it, and it is never reset
    // inside one session.
    val reward = remember { mutableStateOf<Reward?>(null) }
    val finalScore = remember { mutableIntStateOf(0) }
    // Only the first call settles the round. For example, an anagram timer or a delayed next that
    // fires after the last word has settled does nothing.
    val finish: (Int) -> Unit = { score ->
        if (reward.value == null) puzzleRoundFinish(vm, kind, difficulty, reward, finalScore, score)
    }
    // Set when Link's cards never came: there is nothing to settle.
    val offline = remember { mutableStateOf(false) }
    // While the round runs, leaving asks first; after the result, or offline, it leaves at once.
    val requestExit: () -> Unit = { if (reward.value == null && !offline.value) confirmLeave.value = true else onExit() }
    // System back and the header arrow share requestExit, so both ask first while a round is
    // running.
    BackHandler(onBack = requestExit)

    if (confirmLeave.value) {
        AlertDialog(
            onDismissRequest = { confirmLeave.value = false },
            confirmButton = {
                // Keyed only on vm, kind, difficulty and onExit. The state holders are read when the button
                // is clicked, so the latest values are used.
                val onClick = remember(vm, kind, difficulty, onExit) {
                    {
                        confirmLeave.value = false
                        // Runs with current's value at click time, after the confirmation is hidden and before
                        // onExit leaves the screen.
                        puzzleRoundFinish(vm, kind, difficulty, reward, finalScore, current.intValue)
                        // The reward is already paid at this point; onExit only leaves the screen.
                        onExit()
                    }
                }
                TextButton(onClick = onClick) { Text(tr("Выйти", "Шығу"), color = danger) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave.value = false }) { Text(tr("Продолжить", "Жалғастыру")) }
            },
            title = { Text(tr("Закончить игру?", "Ойынды аяқтау керек пе?")) },
            text = { PuzzleCountText(current) },
            containerColor = Color.White,
        )
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(
            title = kind.title,
            onBack = requestExit,
            subtitle = tr("${difficulty.title} сложность", "${difficulty.title} деңгей"),
            actions = { CoinChip(vm.coins) },
        )
        // Read once per composition; the non-null case shows the result in place of the game.
        val done = reward.value
        if (done != null) {
            PuzzleResult(finalScore.intValue, done, onRestart, onExit)
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An exhaustive when over PuzzleKind; each game gets the same current and finish
                // pair.
                when (kind) {
                    PuzzleKind.ANAGRAM -> AnagramRound(vm, difficulty, current, finish)
                    PuzzleKind.SUDOKU -> SudokuRound(difficulty, current, finish)
                    PuzzleKind.PAIRS -> PairsRound(difficulty, current, finish)
                    PuzzleKind.SEQUENCE -> SequenceRound(difficulty, current, finish)
                    // Only Link can fail to get content, so only it gets onExit for its own back
                    // button and offline to report that nothing was loaded.
                    PuzzleKind.LINK -> LinkRound(vm, difficulty, current, finish, onExit, offline)
                }
            }
        }
    }
}

/**
 * Shows the settled score out of PUZZLE_TOTAL and the reward. Only a full score gets the crystals
 * message; any other score gets the notice that crystals need a perfect round.
 */
@Composable
private fun PuzzleResult(score: Int, reward: Reward, onPlayAgain: () -> Unit, onExit: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(30.dp))
        Text(tr("$score из $PUZZLE_TOTAL", "$score / $PUZZLE_TOTAL"), fontSize = 56.sp, style = Type.display.merge(tabular))
        Text(
            if (score == PUZZLE_TOTAL) tr("Безупречно! Кристаллы твои.", "Мінсіз! Кристалдар сенікі.")
            else tr("Кристаллы дают только за 10 из 10.", "Кристалл тек 10/10 үшін беріледі."),
            color = muted,
            textAlign = TextAlign.Center,
            style = Type.body,
        )
        Spacer(Modifier.height(20.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(tr("Награда", "Сыйлық"), color = muted, style = Type.small)
            Spacer(Modifier.height(4.dp))
            RewardRow(reward)
        }
        Spacer(Modifier.height(24.dp))
        // Play again runs PuzzleScreen's restart, which asks startGame for energy before a new
        // session begins.
        PrimaryButton(tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onPlayAgain)
        Spacer(Modifier.height(10.dp))
        SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onExit)
        Spacer(Modifier.height(6.dp))
        Text(tr("Новая попытка стоит одну молнию.", "Жаңа әрекет бір найзағай тұрады."), color = muted, style = Type.caption)
    }
}

/** A line of small status texts above a game: progress on the left, the rest on the right. */
@Composable
private fun RoundStatus(left: String, right: String, urgent: Boolean = false) {
    // Progress on the left, the timer or counter pushed right by a weighted spacer. The urgent
    // flag only turns the right-hand text red.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(left, style = Type.small.merge(tabular), color = muted, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Text(right, color = if (urgent) danger else ink, fontWeight = FontWeight.ExtraBold, style = Type.small.merge(tabular))
    }
    // The spacer is part of the status line, so every game gets the same gap below it.
    Spacer(Modifier.height(16.dp))
}

/** A square letter or number tile. */
@Composable
private fun PuzzleTile(
    text: String,
    fill: Color,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    color: Color = ink,
    onClick: (() -> Unit)? = null,
) {
    // The pressable modifier is added only when onClick is given. Tiles without a handler, such as
    // used or solved ones, do not react to taps.
    Box(
        modifier.size(size).clip(RoundedCornerShape(10.dp)).background(fill)
            .border(1.5.dp, line, RoundedCornerShape(10.dp))
            .then(if (onClick != null) Modifier.pressable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = color, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = golos)
    }
}

/**
 * Minutes are always written as 0 and seconds padded to two digits, so 7 gives "0:07".
 */
private fun secondsText(s: Int) = "0:" + s.toString().padStart(2, '0')

// ── Анаграммы ──

@Composable
private fun AnagramRound(vm: GameViewModel, difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit) {
    // Words of the interface language at this difficulty; the history key keeps recent words apart.
    val lang = Lang.valueOf(vm.uiLang.name)
    val words = remember { lang.words(difficulty) }
    // Built once per round because remember has no keys; a replay gets new words only through
    // PuzzleScreen's session key.
    val anagrams = remember { buildAnagrams(words, Random, "${lang.file}_${difficulty.code}") }
    var index by remember { mutableIntStateOf(0) }
    // Positions in the shuffled letters, in the order they were tapped.
    val picked = remember { mutableStateListOf<Int>() }
    // Null means not checked yet, false means a wrong guess, true means solved.
    val result = remember { mutableStateOf<Boolean?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on index only. When result changes and the timer effect restarts, the count goes on
    // from the seconds left; it does not reset.
    var secondsLeft by remember(index) { mutableIntStateOf(anagramSeconds(difficulty)) }
    val a = anagrams[index]

    // Skipping, running out of time and solving all come here. On the last word the round settles
    // with the words solved so far; otherwise the next word starts with an empty answer.
    val next: () -> Unit = {
        if (index == anagrams.lastIndex) finish(current.intValue)
        else { index += 1; picked.clear(); result.value = null; message = null }
    }
    // Stops once the word is solved; a timeout moves on to the next word.
    LaunchedEffect(index, result.value) {
        // A solved word stops the countdown; the delayed next below moves on instead.
        if (result.value == true) return@LaunchedEffect
        while (secondsLeft > 0) { delay(1000); secondsLeft -= 1 }
        next()
    }
    // The word, or any other word of the list made of the same letters, counts.
    val check: () -> Unit = {
        val guess = picked.map { a.letters[it] }.joinToString("")
        if (guess == a.word || guess in words) {
            result.value = true
            current.intValue += 1
            // The right answer stays on screen for 800ms before the next word.
            scope.launch { delay(800); next() }
        } else {
            result.value = false
            message = tr("Такого слова нет. Попробуй по-другому.", "Мұндай сөз жоқ. Басқаша көр.")
        }
    }

    RoundStatus(
        tr("Слово ${index + 1} из ${anagrams.size} · собрано ${current.intValue}", "Сөз ${index + 1} / ${anagrams.size} · ${current.intValue}"),
        secondsText(secondsLeft), secondsLeft <= 10,
    )
    // The answer: tapping a letter returns it to the pool.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // There is one answer slot per letter. Slot k shows the k-th tapped letter, or stays
        // empty.
        a.letters.indices.forEach { slot ->
            val pos = picked.getOrNull(slot)
            PuzzleTile(
                pos?.let { a.letters[it].toString() } ?: "",
                when (result.value) { true -> tileCorrect; false -> tileAbsent; null -> if (pos != null) tilePresent else surface },
                color = if (pos != null) Color.White else ink,
                onClick = if (pos != null && result.value != true) ({ picked.removeAt(slot); result.value = null; message = null }) else null,
            )
        }
    }
    Spacer(Modifier.height(24.dp))
    // The pool: letters already used leave an empty place.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        a.letters.forEachIndexed { i, ch ->
            val used = i in picked
            PuzzleTile(
                if (used) "" else ch.toString(), if (used) bg else surface,
                onClick = if (!used && result.value != true) ({ picked.add(i); result.value = null; message = null }) else null,
            )
        }
    }
    Spacer(Modifier.height(16.dp))
    message?.let { Text(it, color = danger, style = Type.bodyStrong) }
    if (result.value == true) Text(tr("Верно!", "Дұрыс!"), color = success, style = Type.bodyStrong)
    Spacer(Modifier.height(16.dp))
    // Check needs every slot filled and no verdict yet. After a wrong guess it stays off until a
    // tile changes, which resets result to null.
    PrimaryButton(
        tr("Проверить", "Тексеру"), Modifier.fillMaxWidth(),
        enabled = picked.size == a.letters.size && result.value == null, onClick = check,
    )
    Spacer(Modifier.height(10.dp))
    // Skip goes straight to next and adds no point; it is off once the word is solved.
    SecondaryButton(tr("Пропустить", "Өткізу"), Modifier.fillMaxWidth(), enabled = result.value != true, onClick = next)
}

// ── Судоку ──

/**
 * Passes the shared default Random, so boards are not reproducible between runs.
 */
private suspend fun sudokuGame(difficulty: Difficulty): Sudoku = buildSudoku(difficulty, Random)

@Composable
private fun SudokuRound(difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit) {
    // The board is built off the main thread; removing cells checks the solution count each time.
    var sudoku by remember { mutableStateOf<Sudoku?>(null) }
    // Runs once per round; the build runs on the Default dispatcher so building the board does not
    // block the UI.
    LaunchedEffect(Unit) { sudoku = withContext(Dispatchers.Default) { sudokuGame(difficulty) } }
    val s = sudoku
    if (s == null) Text(tr("Готовим поле…", "Алаң дайындалуда…"), color = muted, style = Type.body)
    else SudokuBoard(s, difficulty, current, finish)
}

@Composable
private fun SudokuBoard(sudoku: Sudoku, difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit) {
    // n is the board side. The box shape comes from sudoku.br and sudoku.bc.
    val n = sudoku.n
    // An editable copy of the puzzle, where 0 means empty. The puzzle itself stays untouched, so
    // given cells can still be told apart.
    val cells = remember { sudoku.puzzle.toList().toMutableStateList() }
    // -1 means no cell is selected, and the pad then does nothing.
    var selected by remember { mutableIntStateOf(-1) }
    val mistakes = remember { mutableIntStateOf(0) }
    // The cell that last got a wrong number, shown in red until a right one goes in.
    val wrong = remember { mutableStateOf<Int?>(null) }
    // Counted once, so the number of cells filled can be found from the zeros left.
    val empty = remember { sudoku.puzzle.count { it == 0 } }
    val allowed = sudokuMistakes(difficulty)

    // The number pad: a right number goes in, a wrong one is not placed and counts a mistake.
    val place: (Int) -> Unit = { v ->
        if (selected >= 0 && cells[selected] == 0) {
            // Cells filled before this tap; for example 40 empty at start with 12 still empty
            // gives 28.
            val filled = empty - cells.count { it == 0 }
            if (sudoku.solution[selected] == v) {
                cells[selected] = v
                wrong.value = null
                // The +1 counts the cell just placed. Filling the last cell settles the round as
                // solved; otherwise current tracks the partial score.
                if (cells.none { it == 0 }) finish(sudokuScore(true, mistakes.intValue, filled + 1, empty))
                else current.intValue = sudokuScore(false, mistakes.intValue, filled + 1, empty)
            } else {
                // A wrong number is never written into the cells; it only counts a mistake and
                // marks the cell.
                mistakes.intValue += 1
                wrong.value = selected
                // Reaching the allowed number of mistakes ends the round at once, scored on the
                // cells filled so far.
                if (mistakes.intValue >= allowed) finish(sudokuScore(false, mistakes.intValue, filled, empty))
            }
        }
    }

    RoundStatus(
        tr("Осталось клеток: ${cells.count { it == 0 }}", "Қалған ұяшық: ${cells.count { it == 0 }}"),
        tr("Ошибки: ${mistakes.intValue} из $allowed", "Қате: ${mistakes.intValue} / $allowed"),
        mistakes.intValue > 0,
    )
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Each cell gets an equal share of the width, capped at 44dp.
        val side = minOf(maxWidth / n, 44.dp)
        Column(Modifier.align(Alignment.Center).border(2.dp, ink)) {
            for (r in 0 until n) Row {
                for (c in 0 until n) {
                    val i = r * n + c
                    val v = cells[i]
                    val given = sudoku.puzzle[i] != 0
                    Box(
                        Modifier.size(side)
                            .background(
                                when {
                                    // A wrong cell stays red even when selected; selection comes
                                    // next, then the box shading.
                                    i == wrong.value -> Color(0xFFF8E0DD)
                                    i == selected -> accentSoft
                                    // Neighbouring boxes take turns in shade.
                                    (r / sudoku.br + c / sudoku.bc) % 2 == 0 -> surface
                                    else -> bg
                                }
                            )
                            .border(0.5.dp, line)
                            .pressable { selected = i }
                            .semantics {
                                // Screen readers get the row and column counted from 1 and the
                                // value, or empty.
                                contentDescription = tr("Клетка ${r + 1}-${c + 1}: ", "Ұяшық ${r + 1}-${c + 1}: ") +
                                    if (v == 0) tr("пусто", "бос") else "$v"
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Given numbers are black and heavier; numbers the player placed use
                        // accent.
                        if (v != 0) Text(
                            "$v", color = if (given) ink else accent, fontSize = 18.sp,
                            fontWeight = if (given) FontWeight.Black else FontWeight.Bold, fontFamily = golos,
                        )
                    }
                }
            }
        }
    }
    Spacer(Modifier.height(20.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // One pad button for each value from 1 to n.
        for (v in 1..n) PuzzleTile("$v", surface, size = 34.dp, onClick = { place(v) })
    }
}

// ── Пары ──

@Composable
private fun PairsRound(difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit) {
    // Cards are compared as strings, so a pair is two equal entries.
    val cards = remember { buildPairs(difficulty, Random) }
    val matched = remember { mutableStateListOf<Int>() }
    // Up to two face-up cards that are not matched yet.
    val open = remember { mutableStateListOf<Int>() }
    var moves by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Taps are ignored when two cards are already up, when the card is already open, or when it is
    // matched.
    val flip: (Int) -> Unit = { i ->
        if (open.size < 2 && i !in open && i !in matched) {
            open.add(i)
            if (open.size == 2) {
                // A move is one pair turned over, matched or not.
                moves += 1
                if (cards[open[0]] == cards[open[1]]) {
                    matched.addAll(open)
                    open.clear()
                    // Progress is the number of pairs found; the final score comes from pairsScore
                    // below.
                    current.intValue = matched.size / 2
                    if (matched.size == cards.size) finish(pairsScore(pairsCount(difficulty), moves))
                } else {
                    // Different cards stay up for a moment, then turn back.
                    scope.launch { delay(800); open.clear() }
                }
            }
        }
    }

    RoundStatus(
        tr("Пар найдено: ${matched.size / 2} из ${cards.size / 2}", "Табылған жұп: ${matched.size / 2} / ${cards.size / 2}"),
        tr("Ходов: $moves", "Жүріс: $moves"),
    )
    // Four cards per row; the last row may be shorter.
    cards.indices.chunked(4).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { i ->
                val up = i in open || i in matched
                Box(
                    Modifier.size(64.dp).clip(RoundedCornerShape(14.dp))
                        .background(if (i in matched) accentSoft else if (up) surface else primary)
                        .stitched(Color.White.copy(alpha = .45f), 14.dp, 4.dp, 1.2.dp)
                        .pressable { flip(i) }
                        .semantics { contentDescription = tr("Карточка ${i + 1}", "Карта ${i + 1}") },
                    contentAlignment = Alignment.Center,
                ) {
                    // Face-down cards show only their colour, so the face is drawn only when the
                    // card is up.
                    if (up) Text(cards[i], fontSize = 28.sp)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
}

// ── Запомни порядок ──

@Composable
private fun SequenceRound(difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit) {
    // Only the first length entries are shown, so round 10 needs at least twelve values.
    val seq = remember { buildSequence(difficulty, Random) }
    // The number of tiles, and so the range of values the sequence uses.
    val tiles = sequenceTiles(difficulty)
    // Ten rounds; each is one tile longer, the last uses all twelve of the sequence.
    var round by remember { mutableIntStateOf(1) }
    var lives by remember { mutableIntStateOf(sequenceLives(difficulty)) }
    // Bumped after a mistake, so the same round is shown again.
    var attempt by remember { mutableIntStateOf(0) }
    // -1 means no tile is lit.
    var lit by remember { mutableIntStateOf(-1) }
    // Starts true so taps are ignored until the first playback ends.
    var showing by remember { mutableStateOf(true) }
    var step by remember { mutableIntStateOf(0) }
    // Round 1 shows 3 tiles and round 10 shows 12.
    val length = round + 2

    // Replays the whole sequence from the start. Each tile is lit for sequenceSpeed ms, then dark
    // for a third of that.
    LaunchedEffect(round, attempt) {
        showing = true
        // Resetting step here makes a retry start again from the first tile.
        step = 0
        delay(600)
        for (i in 0 until length) {
            lit = seq[i]
            delay(sequenceSpeed(difficulty))
            lit = -1
            delay(sequenceSpeed(difficulty) / 3)
        }
        showing = false
    }
    // A tap must match the next tile in the sequence; taps during playback do nothing.
    val tap: (Int) -> Unit = { i ->
        if (!showing) {
            if (i == seq[step]) {
                step += 1
                if (step == length) {
                    // current holds the rounds completed, so round 10 finished gives 10.
                    current.intValue = round
                    if (round == 10) finish(round) else round += 1
                }
            } else {
                lives -= 1
                // A mistake costs a life. With lives left, attempt changes and the same round
                // plays again; at zero the round settles with the rounds completed.
                if (lives == 0) finish(current.intValue) else attempt += 1
            }
        }
    }

    RoundStatus(
        tr("Раунд $round из 10", "Раунд $round / 10"),
        tr("Попытки: $lives", "Әрекет: $lives"),
    )
    Text(
        if (showing) tr("Смотри внимательно…", "Мұқият қара…") else tr("Твоя очередь: ${step} из $length", "Сенің кезегің: $step / $length"),
        color = if (showing) muted else accent, style = Type.bodyStrong,
    )
    // Four tiles lay out 2 by 2; any other count goes three to a row.
    Spacer(Modifier.height(16.dp))
    (0 until tiles).chunked(if (tiles == 4) 2 else 3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            row.forEach { i ->
                Box(
                    Modifier.size(88.dp).clip(RoundedCornerShape(18.dp))
                        .background(if (lit == i) coin else surface)
                        .border(1.5.dp, line, RoundedCornerShape(18.dp))
                        .pressable(enabled = !showing) { tap(i) }
                        .semantics {
                            // The lit tile is reported as selected to screen readers during
                            // playback.
                            contentDescription = tr("Плитка ${i + 1}", "Тақта ${i + 1}")
                            selected = lit == i
                        },
                )
            }
        }
        Spacer(Modifier.height(10.dp))
    }
}

// ── Связь ──

@Composable
private fun LinkRound(vm: GameViewModel, difficulty: Difficulty, current: MutableIntState, finish: (Int) -> Unit, onExit: () -> Unit,
                      offline: MutableState<Boolean>) {
    // Keeps "still loading" apart from "loaded but nothing came".
    var loaded by remember { mutableStateOf(false) }
    var cards by remember { mutableStateOf<List<LinkCard>?>(null) }
    // Null or empty cards set offline, so requestExit leaves at once and no reward is settled.
    LaunchedEffect(Unit) { cards = vm.loadLinks(difficulty); loaded = true; offline.value = cards.isNullOrEmpty() }
    val list = cards
    // While loading, only a waiting line is shown.
    if (!loaded) {
        Text(tr("Загружаем карточки…", "Карталар жүктелуде…"), color = muted, style = Type.body)
    } else if (list.isNullOrEmpty()) {
        Text(
            tr("Нет связи с сервером. Карточки «Связи» приходят из сети — попробуй позже.",
                "Сервермен байланыс жоқ. «Байланыс» карталары желіден келеді — кейінірек көр."),
            color = danger, textAlign = TextAlign.Center, style = Type.bodyStrong,
        )
        Spacer(Modifier.height(16.dp))
        SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onExit)
    } else {
        // Cards are only shown once the list is known to be non-empty, so cards[index] below
        // always has an element.
        LinkCards(list, current, finish)
    }
}

@Composable
private fun LinkCards(cards: List<LinkCard>, current: MutableIntState, finish: (Int) -> Unit) {
    // Position in the cards; it only moves forward through next.
    var index by remember { mutableIntStateOf(0) }
    // Raw points over all cards; linkTotal turns them into the round's score.
    var points by remember { mutableIntStateOf(0) }
    val card = cards[index]
    // These states are keyed on index, so each card starts with empty input, no feedback, no hints
    // and a full timer.
    val input = remember(index) { mutableStateOf("") }
    val feedback = remember(index) { mutableStateOf<String?>(null) }
    // true solved, false lost on time, null still open.
    val result = remember(index) { mutableStateOf<Boolean?>(null) }
    // Letters of the answer revealed from the start.
    val hints = remember(index) { mutableIntStateOf(0) }
    var secondsLeft by remember(index) { mutableIntStateOf(LINK_SECONDS) }
    // Spaces are not letters, so the hint button stops once every real letter is shown.
    val letterCount = card.main.count { it != ' ' }

    LaunchedEffect(index, result.value) {
        // Once a card is solved or lost, the timer stops.
        if (result.value != null) return@LaunchedEffect
        while (secondsLeft > 0) { delay(1000); secondsLeft -= 1 }
        // Running out of time is the only way a card is lost; a wrong answer only shows feedback.
        result.value = false
    }
    // The answer, from the keyboard's Done or the button.
    val submit: () -> Unit = {
        if (result.value == null && input.value.isNotBlank()) {
            if (linkMatches(input.value, card.answers)) {
                result.value = true
                feedback.value = null
            } else {
                feedback.value = tr("Не то. Попробуй ещё.", "Дұрыс емес. Тағы көр.")
            }
        }
    }
    // Only reached after a result, since the button that calls it shows only then. Points are
    // added, current is set to the scaled total, and the last card settles the round with it.
    val next: () -> Unit = {
        points += linkCardScore(result.value == true, hints.intValue)
        current.intValue = linkTotal(points, cards.size)
        if (index == cards.lastIndex) finish(current.intValue) else index += 1
    }

    RoundStatus(
        tr("Карточка ${index + 1} из ${cards.size}", "Карта ${index + 1} / ${cards.size}"),
        formatMs(secondsLeft * 1000L), result.value == null && secondsLeft <= 15,
    )
    // Clue words two per row; an odd one fills a row alone at full weight.
    card.words.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            pair.forEach { w ->
                Box(
                    Modifier.weight(1f).height(64.dp).clip(RoundedCornerShape(16.dp)).background(surface)
                        .stitched(line, 16.dp, 4.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(w, style = Type.heading, textAlign = TextAlign.Center) }
            }
        }
        Spacer(Modifier.height(8.dp))
    }
    Spacer(Modifier.height(8.dp))
    val main = card.main
    BoxWithConstraints(Modifier.fillMaxWidth()) {
      // At least 1, so an empty main cannot divide by zero below. Spaces count here too, so tiles
      // are sized for the full string length.
      val letters = main.length
          .coerceAtLeast(1)
      val maxSize = 40.dp
      val gap = 4.dp
      // Each tile gets its share of the width left after one gap per letter, capped at 40dp. For
      // example, maxWidth 300dp with 10 letters gives (300 - 40) / 10 = 26dp.
      val size = minOf<Dp>(
          maxSize, (maxWidth - gap * letters) / letters.toFloat()
      )
      Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(
              gap
          ), verticalAlignment = Alignment.Top) {

        // Counts only non-space letters, so hints reveal from the start and skip spaces. For
        // example, "ab cd" with 3 hints shows a, b and c.
        var letterIndex = 0
        main.forEach { ch ->
          if (ch == ' ') {
            // A space becomes a half-tile gap; it is not a tile.
            Spacer(Modifier.width(size/2))
          } else {
            // Once the round has a result every letter shows; before that only the hinted
            // leading letters do. Spaces do not count as letters.
            val revealed = result.value != null || letterIndex < hints.intValue
            letterIndex++
            Box(
                modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(
                    when {
                      // A result colour takes priority over the hint colour. Revealed tiles get
                      // tilePresent only while the round is undecided.
                      result.value == true -> tileCorrect
                       result.value == false -> tileAbsent
                      revealed -> tilePresent
                       else -> surface
                    }
                ).border(1.5.dp, if (revealed) Color.Transparent else line, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
              // Hidden letters draw nothing, so the answer's letters stay out of the layout until
              // revealed.
              if (revealed) Text(ch.toString().uppercase(), color = Color.White, fontSize = 18.sp,
                  fontWeight = FontWeight.Black, fontFamily = golos)
            }
          }
        }
      }
    }
    Spacer(Modifier.height(16.dp))
    // Input, answer and hint controls exist only while the card is open; after that, the verdict
    // and the next button replace them.
    if (result.value == null) {
        OutlinedTextField(
            value = input.value,
            onValueChange = { input.value = it; feedback.value = null },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text(tr("Что их связывает?", "Оларды не байланыстырады?")) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { submit() }),
        )
        // Feedback is cleared on every edit, so it only describes the last answer sent.
        feedback.value?.let { Text(it, color = danger, style = Type.bodyStrong) }
        Spacer(Modifier.height(12.dp))
        // The button and the keyboard's Done both call submit, which also checks for blank input.
        PrimaryButton(tr("Ответить", "Жауап беру"), Modifier.fillMaxWidth(), enabled = input.value.isNotBlank(), onClick = submit)
        Spacer(Modifier.height(10.dp))
        // A hint opens the next letter; a card solved with hints gives 1 point instead of 2.
        SecondaryButton(
            tr("Подсказка: открыть букву", "Көмек: әріп ашу"), Modifier.fillMaxWidth(),
            enabled = hints.intValue < letterCount,
        ) { hints.intValue += 1 }
    } else {
        // A lost card shows the full answer.
        Text(
            if (result.value == true) tr("Верно!", "Дұрыс!") else tr("Время вышло. Ответ: ${card.main}", "Уақыт бітті. Жауап: ${card.main}"),
            color = if (result.value == true) success else danger, style = Type.bodyStrong,
        )
        Spacer(Modifier.height(12.dp))
        // On the last card the button says it will show the result, because next will settle the
        // round.
        val last = index == cards.lastIndex
        PrimaryButton(
            tr(if (last) "Показать результат" else "Следующая карточка", if (last) "Нәтижені көрсету" else "Келесі карта"),
            Modifier.fillMaxWidth(), onClick = next,
        )
    }
}
