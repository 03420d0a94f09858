package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LetterState
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.evaluate
import kz.valdevik.game.data.tr

@Composable
fun WordleRound(
    vm: GameViewModel,
    lang: Lang,
    difficulty: Difficulty,
    answer: String,
    duel: DuelHooks? = null,
    onLeave: () -> Unit
) {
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
    val keyboardUpTo = remember { mutableIntStateOf(0) } // задержка обновления клавиатуры
    val activeRow = remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    val shake = remember { Animatable(0f) }

    // Просим подтверждение, если раунд ещё не завершён, но уже есть попытка, либо это дуэль.
    fun leave() {
        // Leaving is ignored while a row is revealing.
        if (revealing.value) return
        val inflight = !finished.value && (guesses.isNotEmpty() || duel != null)
        if (inflight) confirmLeave.value = true else onLeave()
    }

    fun doShake(msg: String) {
        toast.value = msg
        // Offsets shrink to rest at 0, at 45 ms per step, about 270 ms in all.
        scope.launch { listOf(18f, -16f, 12f, -8f, 4f, 0f).forEach { shake.animateTo(it, tween(45)) } }
    }

    fun submit() {
        if (finished.value || revealing.value) return
        if (guess.value.length < 5) { doShake(tr("Недостаточно букв", "Әріп жетпейді")); return }
        if (guesses.contains(guess.value)) { doShake(tr("Это слово уже было", "Бұл сөз болды")); return }
        val g = guess.value
        // Results and guesses are appended together, so results[i] always belongs to guesses[i].
        results += g.evaluate(answer)
        guesses += g
        activeRow.intValue = guesses.lastIndex   // строка, которую раскрываем
        guess.value = ""
        // клавиатура обновится только ПОСЛЕ раскрытия строки
        revealing.value = true
        scope.launch {
            delay(1500) // дать анимации раскрытия отыграть
            revealing.value = false
            // This is set only after the delay, so the newest row reaches the keyboard colours
            // after its reveal.
            keyboardUpTo.intValue = results.size // теперь обновить цвета клавиатуры
            val isWin = g == answer
            duel?.onGuess?.invoke(guesses.toList())
            // The sixth guess ends the round either way, and a win on the sixth still counts as a
            // win because isWin is taken from the guess itself.
            if (isWin || guesses.size == 6) {
                finished.value = true; won.value = isWin
                if (duel != null) {
                    // ДУЭЛЬ: экран результата не показываем, после тоста сразу сообщаем итог
                    toast.value = if (isWin) tr("Угадал!", "Таптың!") else tr(
                        "Слово: $answer", "Сөз: $answer")
                    // Returning here skips finishWordle, so a duel never grants the solo reward.
                    delay(1200); duel.onDone(isWin); return@launch
                }
                // СОЛО: экран результата с наградой
                reward.value = vm.finishWordle(lang, difficulty, isWin, guesses.size)
                if (isWin) toast.value = listOf(
                    tr("Гениально!", "Ғажап!"), tr("Великолепно!", "Керемет!"),
                    tr("Отлично!", "Тамаша!"), tr("Здорово!", "Жарайсың!"),
                    tr("Хорошо!", "Жақсы!"), tr("Фух, успел!", "Уһ, үлгердің!")
                )[guesses.size - 1]
                delay(900)
                showResult.value = true
            }
        }
    }

    fun type(c: Char) { if (!finished.value && !revealing.value && guess.value.length < 5) guess.value = guess.value + c }
    fun erase() { if (!finished.value && !revealing.value && guess.value.isNotEmpty()) guess.value = guess.value.dropLast(1) }

    fun useHint() {
        if (finished.value) return
        val greenIdx = mutableSetOf<Int>()
        for (row in results) for (i in row.indices) if (row[i] == LetterState.CORRECT) greenIdx.add(i)
        // Skips positions already hinted or already guessed correctly in any row.
        val candidates = (0 until 5).filter { it !in hints && it !in greenIdx }
        when {
            hints.size >= 2 -> toast.value = tr(
                "Не больше двух подсказок", "Екі кеңестен артық болмайды")
            candidates.isEmpty() -> toast.value =
                tr("Все буквы уже найдены", "Барлық әріп табылды")
            // The coins are charged only after the limit and candidate checks pass, so a refused
            // hint costs nothing.
            !vm.spendCoins(20) -> toast.value =
                tr("Не хватает монеток", "Тиын жетпейді")
            else -> hints.add(candidates.random())
        }
    }
}
