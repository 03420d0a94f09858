package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LetterState
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.tr

@Composable
private fun WordleRound(
    vm: GameViewModel, lang: Lang, difficulty: Difficulty,
    onExit: () -> Unit, hooks: DuelHooks? = null, onPlayAgain: () -> Unit,
) {

    val answer = remember { hooks?.answer ?: lang.words(difficulty).random() }
    val guesses = remember { mutableStateListOf<String>() }
    val results = remember { mutableStateListOf<List<LetterState>>() }
    var current by remember { mutableStateOf("") }
    var revealing by remember { mutableStateOf(false) }
    var finished by remember { mutableStateOf(false) }
    var won by remember { mutableStateOf(false) }
    var earned by remember { mutableStateOf<Reward?>(null) }
    var showResult by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }
    var keyboardUpTo by remember { mutableIntStateOf(0) }
    var animRow by remember { mutableIntStateOf(-1) }
    val hintedIdx = remember { mutableStateListOf<Int>() }
    val shake = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    var showExit by remember { mutableStateOf(false) }
    fun leave() {
        // Solo play with no guesses exits at once. A duel always asks first. During a reveal, back
        // does nothing.
        if (finished || (guesses.isEmpty() && hooks == null)) onExit()
        else if (!revealing) showExit = true
    }
    BackHandler { leave() }
    if (showExit) AlertDialog(
        onDismissRequest = { showExit = false },
        confirmButton = { TextButton(onClick = {
            hooks?.onResult?.invoke(false)
            showExit = false
            finished = true; onExit()
        }) { Text(tr("Сдамся", "Берілемін"), color = danger, fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = { showExit = false }) { Text(tr("Продолжить", "Жалғастыру"), color = accent) } },
        title = { Text(tr("Сдаться?", "Берілу керек пе?"), fontWeight = FontWeight.Bold, style = Type.title) },
        text = { Text(if (hooks != null) tr("Победа достанется сопернику.", "Жеңіс қарсыласқа беріледі.")
            else tr("Слово будет засчитано как не угаданное, а серия побед прервётся.", "Сөз табылмады деп есептеледі, жеңістер сериясы үзіледі."), style = Type.body) },
        containerColor = Color.White,
    )

    // Keyed on the message, so a new text restarts the 1600 ms timer. Setting the same text again
    // while it shows does not restart it.
    LaunchedEffect(toast) { if (toast != null) { delay(1600); toast = null } }

    // This is keyed on keyboardUpTo rather than on guesses, so key colours change only once a
    // row's reveal ends.
    val keyboardStates = remember(keyboardUpTo) {
        buildMap<Char, LetterState> {
            for (i in 0 until keyboardUpTo) guesses[i].forEachIndexed { j, c ->
                val st = results[i][j]
                val prev = this[c]
                // For each letter, the LetterState declared later in the enum wins. This relies on
                // the enum order putting stronger states after weaker ones.
                if (prev == null || st.ordinal > prev.ordinal) put(c, st)
            }
        }
    }

    fun type(c: Char) {
        if (finished || revealing || current.length >= 5) return
        current += c
    }

    fun erase() {
        if (finished || revealing || current.isEmpty()) return
        current = current.dropLast(1)
    }

    fun submit() {
        if (finished || revealing) return
        if (current.length < 5) {
            toast = tr("Недостаточно букв", "Әріп жеткіліксіз")
            scope.launch {
                // The keyframes start and end at 0, so the grid returns to place after shaking.
                shake.animateTo(0f, keyframes { durationMillis = 300; -12f at 50; 12f at 100; -8f at 150; 8f at 200 })
            }
            return
        }
        val guess = current
        // Exact matches first, then misplaced letters from what remains of the answer.
        val left = answer.toMutableList()
        val res = MutableList(5) { LetterState.ABSENT }
        // Exact matches are scored first and take their letters out of `left`. For example, answer
        // "PLANT" and guess "PAPER": P at index 0 is CORRECT, so the P at index 2 finds no P left
        // and stays ABSENT.
        for (i in 0 until 5) if (guess[i] == answer[i]) { res[i] = LetterState.CORRECT; left.remove(guess[i]) }
        // A letter is PRESENT only while an unmatched copy remains in `left`, so a repeated letter
        // is marked no more times than it occurs in the answer.
        for (i in 0 until 5) if (res[i] != LetterState.CORRECT && left.remove(guess[i])) res[i] = LetterState.PRESENT
        guesses.add(guess)
        results.add(res)
        current = ""
        // Only tiles in this row get animating = true, which starts their flip effect. The
        // previous row's tiles switch to false.
        animRow = guesses.lastIndex
        revealing = true
        scope.launch {
            // Tile flips start col * 250 ms apart and each lasts 500 ms, so the last one ends at
            // 1500 ms. This 1750 ms wait lets every tile finish before the keyboard colours or the
            // result appear.
            delay(5 * 250L + 500L)
            revealing = false
            keyboardUpTo = guesses.size
            val solved = guess == answer
            if (solved || guesses.size == 6) {
                finished = true
                won = solved
                // A duel hands its result to hooks and never sets `earned`, so the reward block in
                // the result dialog stays hidden.
                if (hooks != null) hooks.onResult?.invoke(solved)
                else earned = vm.finishWord(lang, difficulty, solved)
                showResult = true
            }
        }
    }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        ScreenHeader(
            title = lang.title,
            onBack = { leave() },
            modeName = if (hooks != null) tr("Дуэль", "Дуэль") else "${difficulty.title} " + tr("сложность", "деңгей"),
            right = { CoinChip(vm.coins) },
        )

        if (hooks != null) {
            hooks.top()
        } else {

            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    for (k in 0 until 5) {
                        Box(Modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(if (k in hintedIdx) accentSoft else bg), contentAlignment = Alignment.Center) {
                            Text(if (k in hintedIdx) "${answer[k]}" else "", color = accent, fontWeight = FontWeight.Black, fontFamily = golos)
                        }
                    }
                }
                Spacer(Modifier.weight(1f))
                val onHint = remember(vm) { {
                    if (!finished) {
                        // Picks the first position that has not been hinted and has not been
                        // guessed CORRECT in any row. It is null only when all five positions are
                        // covered.
                        val target = (0 until 5).firstOrNull { pos -> pos !in hintedIdx && results.none { it[pos] == LetterState.CORRECT } }
                        if (target == null) { toast = tr("Кроме букв на клавиатуре указывать нечего",
                            "Пернетақтада көрсететін әріп қалмады") }
                        else if (vm.coins < 20) toast = tr("Недостаточно монет", "Жеткілікті тиын жоқ")
                        else { vm.spendCoins(20); hintedIdx.add(target); Haptics.success() }
                    }
                } }
                Box(Modifier
                    .heightIn(min=44.dp)
                    .clip(RoundedCornerShape(50))
                    .background(surface)
                    .border(1.dp, line, RoundedCornerShape(50))
                    .pressable(onClick = onHint)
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

        Box(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp), contentAlignment = Alignment.Center) {
            Column(
            modifier = Modifier
                .aspectRatio(5f / 6f, matchHeightConstraintsFirst = true)
                .graphicsLayer { translationX = shake.value },

                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                for (row in 0 until 6) Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
                    for (col in 0 until 5) {
                        val (ch, st) = when {
                            row < guesses.size -> guesses[row][col] to results[row][col]
                            // The row being typed shows the letters of `current`, and its empty
                            // cells stay EMPTY.
                            row == guesses.size -> current.getOrNull(col) to (if (col < current.length) LetterState.TYPING else LetterState.EMPTY)
                            else -> null to LetterState.EMPTY
                        }
                        Tile(ch, st, animating = row == animRow, delayMs = col * 250L, modifier = Modifier.weight(1f).fillMaxHeight())
                    }
                }
            }
            toast?.let { Text(it, Modifier.align(Alignment.TopCenter).clip(RoundedCornerShape(12.dp)).background(ink).padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, style = Type.bodyStrong) }
        }

        Keyboard(lang, keyboardStates, onKey = ::type, onSubmit = ::submit, onErase = ::erase)
    }

    // The empty dismiss handler means only the two buttons close this dialog.
    if (showResult) AlertDialog(
        onDismissRequest = {},
        confirmButton = { TextButton(onClick = onPlayAgain) { Text(tr("Сыграть ещё", "Тағы ойнау"),fontWeight = FontWeight.Bold) } },
        dismissButton = { TextButton(onClick = onExit) { Text(tr("Выйти", "Шығу")) } },
        title = { Text(if (won) tr("Угадано с ${guesses.size}-й попытки", "${guesses.size}-әрекетте табылды") else tr("Слово не угадано", "Сөз табылмады"), style = Type.title) },
        text = { Column {
            Text(tr("Загаданное слово","Жасырылған сөз"), color = muted, style = Type.small)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                for (i in answer.indices) Box(Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)).background(tileCorrect), contentAlignment = Alignment.Center) {
                    Text("${answer[i]}", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black, fontFamily = golos)
                }
            }
            Spacer(Modifier.height(12.dp))
            // A local copy lets the delegated `earned` be smart-cast to non-null.
            val reward = earned
            if (reward != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    GameIcon(GameIcons.coin, Color(0xFFD99A0B), 18.dp)
                    Text(" +${reward.coins}", style = Type.heading.merge(tabular))
                    if (reward.gems > 0) {
                        Spacer(Modifier.width(14.dp))
                        GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 18.dp)
                        Text(" +${reward.gems}", style = Type.heading.merge(tabular))
                    }
                }
                Text(if (vm.todaySteps >= 5) tr("Вершина сегодня взята!", "Бүгінгі шың бағындырылды!") else tr("Шаг по горе: ${vm.todaySteps} из 5", "Тау қадамы: ${vm.todaySteps} / 5"), color = accent, style = Type.small)
                if (vm.isForeign(lang)) Text(tr("Награда двойная: слово на казахском", "Сыйлық екі есе: сөз орысша"), color = success, fontWeight = FontWeight.Bold, style = Type.small)
            }
            Spacer(Modifier.height(6.dp))
            Text(
                if (vm.streak > 0) tr("Побед подряд: ${vm.streak}", "Қатарынан жеңіс: ${vm.streak}")
                else tr("Серия прервалась. Следующее слово начнёт новую.", "Серия үзілді. Келесі сөз жаңасын бастайды."),
                color = muted, style = Type.small
            ) } },
        containerColor = Color.White,
    )
}

@Composable
private fun Tile(ch: Char?, state: LetterState, animating: Boolean, delayMs: Long, modifier: Modifier) {
    val flip = remember { Animatable(0f) }
    // `flip` runs 0 → 1 over 500 ms, passing 0.5 at 250 ms, then snaps back to 0 so the tile rests
    // at full height.
    LaunchedEffect(animating) { if (animating) { delay(delayMs); with (flip) { animateTo(1f, keyframes { durationMillis = 500; 0.5f at 250 }); snapTo(0f) } } }
    // Typed and filled tiles have no coloured fill, so their letters use ink instead of white.
    val isOff = state == LetterState.FILLED || state == LetterState.TYPING
    val bg = when (state) {
        LetterState.CORRECT -> tileCorrect; LetterState.PRESENT -> tilePresent
        LetterState.ABSENT -> tileAbsent; LetterState.EMPTY -> Color.White
        LetterState.TYPING -> Color.Transparent; LetterState.FILLED -> tileFill
    }
    // Height shrinks to nothing at the midpoint and grows back. For example, flip 0.25 gives 1 -
    // 0.5 = 0.5, and flip 0.75 gives (0.25) * 2 = 0.5. The 0.02 floor keeps the tile from
    // collapsing to zero height.
    Box(modifier.graphicsLayer { scaleY = if (flip.value >= 0.5f) ((flip.value - 0.5f) * 2f).coerceAtLeast(0.02f) else (1f - flip.value * 2f).coerceAtLeast(0.02f) }
        .clip(RoundedCornerShape(8.dp))
        .background(if (flip.value >= 0.5f || state != LetterState.FILLED) bg else Color.Transparent)
        .border(2.dp, if (flip.value >= 0.5f) bg else if (state == LetterState.FILLED) Color(0xFFE8A775) else tileLine, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) { if (ch != null) Text("${ch.uppercaseChar()}", fontSize = 28.sp, fontWeight = FontWeight.Black, color = if (isOff) ink else Color.White, fontFamily = golos) }
}
