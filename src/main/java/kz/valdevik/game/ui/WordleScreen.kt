/*
 * Runs a Wordle-style guessing game in Compose. WordleScreen wraps each round in a `key` so that
 * playing again throws away all remembered round state. WordleRound holds that state: submitted
 * guesses with their parallel result lists, the typed guess, hint positions and status flags. It
 * scores each submission with `evaluate`, lets the Tile flip animations run, and only then
 * recolours the keyboard. A solo round ends through `vm.finishWordle` and a reward dialog, while a
 * duel round reports through DuelHooks instead; Keyboard and Key turn taps into calls to type,
 * erase and submit.
 */
package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.HINT_PRICE
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LetterState
import kz.valdevik.game.data.MAP_STEPS
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.evaluate
import kz.valdevik.game.data.tr

@Composable
fun WordleScreen(vm: GameViewModel, lang: Lang, difficulty: Difficulty, onBack: () -> Unit, openEnergy: () -> Unit, hooks: DuelHooks? = null) {
    // Round counter that only playAgain advances; each new value rebuilds WordleRound from
    // scratch.
    var round by remember { mutableIntStateOf(0) }
    // Each new round value restarts the round with fresh remembered state.
    key(round) {
        // Remembered against vm and openEnergy, so the lambda is rebuilt only when one of those
        // changes.
        val playAgain: () -> Unit = remember(vm, openEnergy) {
            {
                // Only a successful startGame advances the round and resets its state; on failure
                // the current round stays on screen and openEnergy runs instead.
                if (vm.startGame()) round++ else openEnergy()
            }
        }
        // The screen's onBack becomes the round's onExit, and playAgain becomes its onPlayAgain.
        WordleRound(vm, lang, difficulty, onBack, hooks, playAgain)
    }
}

private const val MAX_TRIES = 6
private const val WORD_LEN = 5
/**
 * Flip length in milliseconds; with a FLIP_STEP stagger of 250 ms per column, the fifth tile
 * starts at 1000 ms and finishes at 1420 ms, inside the 1500 ms wait in submit.
 */
private const val FLIP_TIME = 420
private const val FLIP_STEP = 250L

@Composable
private fun WordleRound(
    vm: GameViewModel,
    lang: Lang,
    difficulty: Difficulty,
    onExit: () -> Unit,
    duel: DuelHooks? = null,
    onPlayAgain: () -> Unit
) {
    // Picked once per round; a duel supplies its own answer, otherwise a random word comes from
    // `lang.words(difficulty)`, and Kotlin's `random()` throws if that list is empty.
    val answer = remember { duel?.answer ?: lang.words(difficulty).random() }
    // guesses and results are parallel lists: results[i] holds the per-letter states of
    // guesses[i], and submit appends to both.
    val guesses = remember { mutableStateListOf<String>() }
    val results = remember { mutableStateListOf<List<LetterState>>() }
    val guess = remember { mutableStateOf("") }
    val finished = remember { mutableStateOf(false) }
    val revealing = remember { mutableStateOf(false) }
    val won = remember { mutableStateOf(false) }
    val reward = remember { mutableStateOf(Reward()) }
    val showResult = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf("") }
    // подсказки: не больше двух за партию, открывают ещё не найденную позицию
    val hints = remember { mutableStateListOf<Int>() }
    val confirmLeave = remember { mutableStateOf(false) }
    // Counts how many result rows are folded into the keyboard colours; it stays behind
    // results.size until a row's reveal wait is over.
    val keyboardUpTo = remember { mutableIntStateOf(0) } // задержка обновления клавиатуры
    // Index of the row whose tiles flip; it starts at 0, but tiles there don't flip until they
    // hold evaluated states.
    val activeRow = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // Horizontal offset in pixels applied to the grid for the rejection shake.
    val shake = remember { Animatable(0f) }

    // Просим подтверждение, если раунд ещё не завершён, но уже есть попытка, либо это дуэль.
    fun leave() {
        // While a row is being revealed, leaving is ignored entirely, including system back.
        if (revealing.value) return
        // For example, a solo round with no guesses yet exits at once, while a duel asks for
        // confirmation until it is finished.
        val inflight = !finished.value && (guesses.isNotEmpty() || duel != null)
        if (inflight) confirmLeave.value = true else onExit()
    }
    BackHandler { leave() }
    if (confirmLeave.value) AlertDialog(
        onDismissRequest = { confirmLeave.value = false },
        confirmButton = { TextButton(onClick = {
            confirmLeave.value = false
            finished.value = true
            // Only a solo round is recorded here
            if (duel == null) {
                // The abandoned solo round is recorded as not won, with the number of guesses
                // already made.
                vm.finishWordle(lang, difficulty, false, guesses.size)
            }
            onExit()
        }, content = exitLabel) },
        dismissButton = { TextButton(onClick = { confirmLeave.value = false }, content = continueLabel) },
        title = { Text(if (duel != null) tr("Сдаться?", "Берілесің бе?") else tr("Выйти из игры?", "Ойыннан шығу керек пе?"), style = Type.title) },
        text = { Text(if (duel != null) tr("Победа достанется сопернику.", "Жеңіс қарсыласқа беріледі.")
            else tr("Слово будет засчитано как не угаданное, а серия побед прервётся.", "Сөз табылмады деп есептеледі, жеңістер сериясы үзіледі."), style = Type.body) },
        containerColor = Color.White,
    )

    // Keyed on the message text, so a new message restarts the 1600 ms timer, but setting the same
    // text again while it is shown does not.
    LaunchedEffect(toast.value) { if (toast.value.isNotEmpty()) { delay(1600); toast.value = "" } }

    // Rebuilt only when keyboardUpTo changes; each letter keeps the highest-ordinal state among
    // all its occurrences, so a later lower-ordinal result never downgrades a key.
    val keyboardStates = remember(keyboardUpTo.intValue) {
        buildMap<Char, LetterState> {
            for (i in 0 until keyboardUpTo.intValue) guesses[i].forEachIndexed { j, c ->
                val st = results[i][j]
                val prev = this[c]
                if (prev == null || st.ordinal > prev.ordinal) put(c, st)
            }
        }
    }

    fun doShake(msg: String) {
        toast.value = msg
        // Six keyframes of 45 ms each, about 270 ms in all, swinging with shrinking amplitude and
        // ending at 0 so the grid settles back in place.
        scope.launch { listOf(18f, -16f, 12f, -8f, 4f, 0f).forEach { shake.animateTo(it, tween(45)) } }
    }

    fun submit() {
        // Nothing can be submitted once the round is over or while the previous row is still being
        // revealed.
        if (finished.value || revealing.value) return
        if (guess.value.length < 5) { doShake(tr("Недостаточно букв", "Әріп жетпейді")); return }
        // A word already guessed is rejected with a shake and uses no attempt.
        if (guesses.contains(guess.value)) { doShake(tr("Это слово уже было", "Бұл сөз болды")); return }
        val g = guess.value
        // results is appended before guesses, so whenever guesses has a row, its result list
        // already exists for the grid and keyboard to read.
        results += evaluate(g, answer)
        guesses += g
        // Only this newly added row gets `flip = true`; rows revealed earlier stop flipping and
        // show their final faces.
        activeRow.intValue = guesses.lastIndex   // строка, которую раскрываем
        guess.value = ""
        // клавиатура обновится только ПОСЛЕ раскрытия строки
        revealing.value = true
        scope.launch {
            // 1500 ms is enough for the last tile's flip, which ends at 4 × 250 + 420 = 1420 ms.
            delay(1500) // дать анимации раскрытия отыграть
            revealing.value = false
            keyboardUpTo.intValue = results.size // теперь обновить цвета клавиатуры
            val isWin = g == answer
            // Duel hooks receive a copy of all guesses after every submission, including the one
            // that ends the round.
            duel?.onGuess?.invoke(guesses.toList())
            // The round ends on a correct guess or on the sixth guess.
            if (isWin || guesses.size == 6) {
                finished.value = true; won.value = isWin
                if (duel != null) {
                    // ДУЭЛЬ: экран результата не показываем, после тоста сразу сообщаем итог
                    toast.value = if (isWin) tr("Угадал!", "Таптың!") else tr(
                        "Слово: $answer", "Сөз: $answer")
                    // A duel skips the reward path; after 1200 ms the result goes to onDone, and
                    // the toast clears itself at 1600 ms.
                    delay(1200); duel.onDone(isWin); return@launch
                }
                // СОЛО: экран результата с наградой
                reward.value = vm.finishWordle(lang, difficulty, isWin, guesses.size)
                // The praise is chosen by the number of attempts: a first-try win takes index 0
                // and a sixth-try win takes index 5.
                if (isWin) toast.value = listOf(
                    tr("Гениально!", "Ғажап!"), tr("Великолепно!", "Керемет!"),
                    tr("Отлично!", "Тамаша!"), tr("Здорово!", "Жарайсың!"),
                    tr("Хорошо!", "Жақсы!"), tr("Фух, успел!", "Уһ, үлгердің!")
                )[guesses.size - 1]
                // The pause lets the praise toast show before the result dialog covers the grid.
                delay(900)
                showResult.value = true
            }
        }
    }

    // Letters are accepted only during an active, unrevealing round and only up to five.
    fun type(c: Char) { if (!finished.value && !revealing.value && guess.value.length < 5) guess.value = guess.value + c }
    fun erase() { if (!finished.value && !revealing.value && guess.value.isNotEmpty()) guess.value = guess.value.dropLast(1) }

    // The checks run in order: hint limit, remaining positions, then coins, so spendCoins is
    // called only when a hint would actually be added.
    fun useHint() {
        if (finished.value) return
        val greenIdx = mutableSetOf<Int>()
        // Any position that came back CORRECT in any row counts as found and can't be hinted.
        for (row in results) for (i in row.indices) if (row[i] == LetterState.CORRECT) greenIdx.add(i)
        // For example, with position 1 hinted and position 3 already green, the candidates are 0,
        // 2 and 4.
        val candidates = (0 until 5).filter { it !in hints && it !in greenIdx }
        when {
            hints.size >= 2 -> toast.value = tr(
                "Не больше двух подсказок", "Екі кеңестен артық болмайды")
            candidates.isEmpty() -> toast.value =
                tr("Все буквы уже найдены", "Барлық әріп табылды")
            // If spendCoins returns false, no position is added and only the toast appears.
            !vm.spendCoins(HINT_PRICE) -> toast.value =
                tr("Не хватает монеток", "Тиын жетпейді")
            else -> hints.add(candidates.random())
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        ScreenHeader(
            title = lang.title,
            onBack = { leave() },
            subtitle = if (duel != null) tr("Дуэль", "Дуэль") else "${difficulty.title} " + tr("сложность", "деңгей"),
            actions = { CoinChip(vm.coins) },
        )

        // A duel replaces the hint row with its own header content from duel.top().
        if (duel != null) {
            duel.top()
        } else {

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (k in 0 until 5) {
                        // A hinted slot k shows the answer's letter at k; other slots stay blank.
                        Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(if (k in hints) accentSoft else bg), contentAlignment = Alignment.Center) {
                            Text(if (k in hints) "${answer[k]}" else "", color = accent, fontWeight = FontWeight.Black, fontFamily = golos)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                Box(Modifier
                    .heightIn(min=44.dp)
                    .clip(RoundedCornerShape(50))
                    .background(surface)
                    .border(1.dp, line, RoundedCornerShape(50))
                    .pressable(onClick = ::useHint)
                    .semantics(mergeDescendants = true) { contentDescription = tr("Подсказка за 20 монет", "20 тиынға кеңес") }
                    .padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically){
                        GameIcon(GameIcons.bulb, Color(0xFFD99A0B), 18.dp)
                        Text(tr(" Открыть букву  ", " Әріпті ашу  "), style = Type.small, fontWeight = FontWeight.SemiBold)
                        GameIcon(GameIcons.coin, Color(0xFFD99A0B), 14.dp)
                        Text(" 20",  fontWeight = FontWeight.Bold, style = Type.small.merge(tabular)) }
                }
            }
        }

        // The grid takes the height left between the header and the keyboard.
        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            Column(
            modifier = Modifier
                .aspectRatio(5f / 6f, matchHeightConstraintsFirst = true)
                .graphicsLayer { translationX = shake.value },

                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (row in 0 until MAX_TRIES) Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
                    for (col in 0 until WORD_LEN) {
                        val (ch, st) = when {
                            // Rows already submitted show their letters together with their
                            // evaluated states.
                            row < guesses.size -> guesses[row][col] to results[row][col]
                            // The row being typed shows the letters of `guess`, and its empty
                            // cells stay EMPTY.
                            row == guesses.size -> guess.value.getOrNull(col) to (if (col < guess.value.length) LetterState.TYPING else LetterState.EMPTY)
                            else -> null to LetterState.EMPTY
                        }
                        // Each column's flip starts FLIP_STEP later than the one before, so the
                        // row turns over left to right.
                        Tile(ch, st, flip = row == activeRow.intValue, delayMs = col * FLIP_STEP, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
            // The toast is drawn over the top of the grid inside the same Box.
            if (toast.value.isNotEmpty()) Text(toast.value, Modifier.align(Alignment.TopCenter).clip(RoundedCornerShape(12.dp)).background(ink).padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, style = Type.bodyStrong)
        }

        // Key taps go to type, Enter to submit and backspace to erase, so the keyboard follows the
        // same guards as those functions.
        Keyboard(lang, keyboardStates, onKey = ::type, onEnter = ::submit, onBack = ::erase)
    }

    // Only the solo path sets showResult; the empty onDismissRequest means the dialog closes only
    // through its two buttons.
    if (showResult.value) AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onPlayAgain, content = newWordLabel) },
        dismissButton = { TextButton(onClick = onExit, content = toGamesLabel) },
        title = { Text(if (won.value) tr("Угадано с ${guesses.size}-й попытки", "${guesses.size}-әрекетте табылды") else tr("Слово не угадано", "Сөз табылмады"), style = Type.title) },
        text = { Column {
            Text(tr("Загаданное слово","Жасырылған сөз"), color = muted, style = Type.small)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (i in answer.indices) Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(tileCorrect), contentAlignment = Alignment.Center) {
                    Text("${answer[i]}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = golos)
                }
            }
            Spacer(Modifier.height(12.dp))
            val earned = reward.value
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 18.dp)
                Text(" +${earned.coins}", style = Type.heading.merge(tabular))
                if (earned.gems > 0) {
                    Spacer(Modifier.width(14.dp))
                    GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 18.dp)
                    Text(" +${earned.gems}", style = Type.heading.merge(tabular))
                }
            }
            // Once todaySteps reaches MAP_STEPS, a summit message replaces the step count.
            Text(if (vm.todaySteps >= MAP_STEPS) tr("Вершина сегодня взята!", "Бүгінгі шың бағындырылды!") else tr("Шаг по горе: ${vm.todaySteps} из 5", "Тау қадамы: ${vm.todaySteps} / 5"), color = accent, style = Type.small)
            if (vm.isForeign(lang)) Text(tr("Награда двойная: слово на казахском", "Сыйлық екі есе: сөз орысша"), color = success, fontWeight = FontWeight.Bold, style = Type.small)
            Spacer(Modifier.height(6.dp))
            // A positive streak shows the run of wins; zero shows that the streak was broken.
            Text(
                if (vm.streak > 0) tr("Побед подряд: ${vm.streak}", "Қатарынан жеңіс: ${vm.streak}")
                else tr("Серия прервалась. Следующее слово начнёт новую.", "Серия үзілді. Келесі сөз жаңасын бастайды."),
                color = muted, style = Type.small
            ) } },
        containerColor = Color.White,
    )
}

// Stable @Composable lambdas used as the Wordle screen's button contents.

private val exitLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Выйти", "Шығу"),
        color = danger,
        fontWeight = FontWeight.Bold,
    )
}

private val continueLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Продолжить", "Жалғастыру"))
}

private val newWordLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Новое слово", "Жаңа сөз"),
        fontWeight = FontWeight.Bold,
    )
}

private val toGamesLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("К играм", "Ойындарға"))
}

/**
 * EMPTY, TYPING and any other unlisted state get a white fill.
 */
private fun tileColor(s: LetterState): Color = when (s) {
    LetterState.CORRECT -> tileCorrect
    LetterState.PRESENT -> tilePresent
    LetterState.ABSENT -> tileAbsent
    else -> Color.White
}

@Composable
private fun Tile(char: Char?, state: LetterState, flip: Boolean, delayMs: Long, modifier: Modifier) {
    // States at or after ABSENT in the enum count as evaluated and are the only ones that flip.
    val settled = state.ordinal >= LetterState.ABSENT.ordinal
    // A fresh Animatable is made whenever state or flip changes; it starts at 0 only for an
    // evaluated tile that should flip, otherwise at 180 so the tile shows its face at once.
    val rotation = remember(state, flip) { Animatable(if (flip && settled) 0f else 180f) }
    LaunchedEffect(state, flip) {
        if (flip && settled) {
            delay(delayMs)
            rotation.animateTo(180f, tween(FLIP_TIME))
        }
    }
    // A scale factor used for the small bump when a letter is typed.
    val pop = remember { Animatable(1f) }
    LaunchedEffect(char, state) {
        if (char != null && state == LetterState.TYPING) {
            // Snaps to 112% and settles back to normal size over 110 ms.
            pop.snapTo(1.12f); pop.animateTo(1f, tween(110))
        }
    }
    // Past 90 degrees the tile is edge-on, so from that point it shows its evaluated face.
    val showBack = rotation.value >= 90f
    // Until the flip passes halfway, an evaluated tile still looks like a typed one
    val displayed = if (showBack || !settled) state else LetterState.TYPING
    val fill = tileColor(displayed)
    val border = when (displayed) {
        LetterState.EMPTY -> tileBorder
        LetterState.TYPING -> ink.copy(alpha = 0.6f)
        else -> fill
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .graphicsLayer {
                // After 90 degrees the angle is shifted by −180, so for example 135 becomes −45
                // and the face turns into view upright instead of mirrored.
                rotationX = if (showBack) rotation.value - 180f else rotation.value
                scaleX = pop.value; scaleY = pop.value
                // Camera distance is scaled by screen density so the 3D flip looks about the same
                // on every screen.
                cameraDistance = 14f * density
            }
            .clip(shape)
            .background(fill)
            .border(2.dp, border, shape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = char?.toString() ?: "",
            color = when (displayed) {
                // Text is white on CORRECT and ABSENT fills, a dedicated ink on PRESENT, and the
                // regular ink otherwise.
                LetterState.CORRECT, LetterState.ABSENT -> Color.White
                LetterState.PRESENT -> tilePresentInk
                else -> ink
            },
            fontSize = 28.sp, fontFamily = Golos, fontWeight = FontWeight.Black
        )
    }
}

@Composable
private fun Keyboard(
    lang: Lang,
    map: Map<Char, LetterState>,
    onKey: (Char) -> Unit,
    onEnter: () -> Unit,
    onBack: () -> Unit
) {
    val rows = lang.rows
    // Layouts with more than three rows use shorter keys, 48 dp instead of 56 dp.
    val keyH = if (rows.size > 3) 48.dp else 56.dp
    val gap = 4.dp
    Column(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = gap, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        rows.forEachIndexed { ri, row ->
            // В последнем ряду по краям стоят «Ввод» и «Стереть».
            val isLast = ri == rows.lastIndex
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                if (isLast) {
                    // Enter and backspace take 1.7 times a letter key's width, and only on the
                    // last row.
                    Key(tr("Ввод", "OK"), Modifier.weight(1.7f).height(keyH), Primary, Color.White, 14.sp, onEnter)
                }
                row.forEach { ch ->
                    val st = map[ch]
                    Key(
                        ch.toString(),
                        Modifier.weight(1f).height(keyH),
                        if (st == null) KeyBg else tileColor(st),
                        when (st) {
                            null -> Ink
                            LetterState.PRESENT -> TilePresentInk
                            else -> Color.White
                        },
                        18.sp,
                        onClick = { onKey(ch) }
                    )
                }
                if (isLast) {
                    // The backspace key has an empty label, so it needs an explicit description
                    // for accessibility.
                    Key(
                        "",
                        Modifier.weight(1.7f).height(keyH),
                        KeyBg, Ink, 20.sp,
                        onClick = onBack,
                        icon = GameIcons.backspace,
                        description = tr("Стереть букву", "Әріпті өшіру")
                    )
                }
            }
        }
    }
}

// A key of the on-screen keyboard: shows the icon when one is given, otherwise the text label.
@Composable
private fun Key(
    text: String,
    modifier: Modifier,
    background: Color,
    color: Color,
    fontSize: TextUnit,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    description: String = text,
) = Box(
    modifier
        .clip(RoundedCornerShape(8.dp))
        .background(background)
        .clickable(onClick = onClick)
        .semantics { contentDescription = description },
    contentAlignment = Alignment.Center,
) {
    // When an icon is given, the text is never drawn, though it is still the default description.
    if (icon != null) GameIcon(icon, color, 24.dp) else Text(
        text,
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = golos,
        maxLines = 1,
    )
}
