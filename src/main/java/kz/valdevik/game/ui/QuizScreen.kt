/*
 * Runs one multiple-choice quiz round at a time and shows its result. QuizScreen keeps a session
 * counter and keys QuizRound on it, so each restart throws away every remembered value of the old
 * round. QuizRound holds the question index, the picked option, the score, the reward and the
 * exit-dialog flag, and runs a per-question countdown through a LaunchedEffect. Tapping an option
 * sets picked and maybe the score. The button then either moves to the next question or calls
 * vm.finishQuiz, whose Reward switches the view to QuizResult. Both the system back and the header
 * back go through requestExit, which can ask before ending a round early.
 */
package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.buildQuiz
import kz.valdevik.game.data.tr

/**
 * Length of each question's countdown. secondsLeft is reset to it whenever index changes.
 */
private const val QUESTION_SECONDS = 30

@Composable
fun QuizScreen(
    vm: GameViewModel,
    kind: QuizKind,
    difficulty: Difficulty,
    onBack: () -> Unit,
    openEnergy: () -> Unit
) {
    // Counter that only goes up. Raising it changes the key below, which starts a fresh round.
    val session = remember { mutableIntStateOf(0) }
    // A new key value disposes the old QuizRound composition, so every remember inside it runs
    // again, buildQuiz included, and the new round gets a newly built question list.
    key(session.intValue) {
        QuizRound(vm, kind, difficulty, onBack) {
            // A new round starts only when vm.startGame() returns true. Otherwise the counter
            // stays put and openEnergy handles it, leaving the finished result on screen.
            if (vm.startGame()) session.intValue++ else openEnergy()
        }
    }
}

@Composable
private fun QuizRound(
    vm: GameViewModel,
    kind: QuizKind,
    difficulty: Difficulty,
    onExit: () -> Unit,
    onRestart: () -> Unit
) {
    // Remembered with no keys, so recomposition never rebuilds the list within a round. Only a new
    // session key does.
    val questions = remember { buildQuiz(kind, difficulty) }
    var index by remember { mutableIntStateOf(0) }
    // null means not yet answered and -1 means time ran out. Any other value is the index of the
    // tapped option.
    var picked by remember { mutableStateOf<Int?>(null) }
    var score by remember { mutableIntStateOf(0) }
    // Non-null only after finishQuiz has run at the end of the last question. It hides the
    // question view and shows QuizResult.
    var reward by remember { mutableStateOf<Reward?>(null) }
    var confirmExit by remember { mutableStateOf(false) }
    // Keyed on index, so each question starts at QUESTION_SECONDS. Answering does not reset it, so
    // the shown time freezes at the moment of the answer.
    var secondsLeft by remember(index) { mutableIntStateOf(QUESTION_SECONDS) }

    // The effect restarts whenever one of its keys changes. Opening the exit dialog cancels the
    // loop, and closing it starts a new loop from the remembered secondsLeft, so the dialog pauses
    // the clock. For example, open at 12 s, choose continue, and counting resumes at 12.
    LaunchedEffect(index, picked, confirmExit, reward) {
        // No countdown while an answer is shown, the dialog is open, or the round is finished.
        if (picked != null || confirmExit || reward != null) return@LaunchedEffect
        while (secondsLeft > 0) {
            delay(1000)
            secondsLeft -= 1
        }
        // Reached only when the loop counts down to zero without being cancelled. It marks a
        // timeout without adding to the score. Because picked is a key, the effect relaunches and
        // stops at the guard.
        picked = -1
    }

    // False only on the first question before any answer. Leaving at that point skips the dialog.
    val startedOrPlayed = index > 0 || picked != null
    // After the reward exists the round is already recorded, so leaving goes straight out.
    // Mid-round it asks for confirmation first.
    val requestExit: () -> Unit = {
        if (reward == null && startedOrPlayed) confirmExit = true else onExit()
    }

    BackHandler(onBack = requestExit)

    if (confirmExit) {
        // Confirming leaving records the round with the current score against the full question
        // count, so unanswered questions count as missed. The returned reward is not kept and the
        // screen exits at once.
        AlertDialog(
            onDismissRequest = { confirmExit = false },
            confirmButton = {
                FilledTonalButton(
                    onClick = {
                        confirmExit = false
                        vm.finishQuiz(kind, difficulty, score, questions.size)
                        onExit()
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = danger, contentColor = Color.White
                    )
                ) { Text(tr("Выйти", "Шығу")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmExit = false }) {
                    Text(tr("Продолжить", "Жалғастыру"))
                }
            },
            title = { Text(tr("Завершить тест досрочно?", "Тестті мерзімінен бұрын аяқтау керек пе?")) },
            text = {
                Text(
                    tr(
                        "Прогресс по сыгранным вопросам сохранится: $score из ${questions.size} уже посчитано.",
                        "Ойналған сұрақтар есепке алынады: $score / ${questions.size}."
                    )
                )
            },
            containerColor = Color.White
        )
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(
            title = kind.title,
            onBack = requestExit,
            subtitle = tr("${difficulty.title} сложность", "${difficulty.title} деңгей"),
            actions = { CoinChip(vm.coins) }
        )

        // A local copy so the delegated var can be smart-cast to non-null.
        val done = reward
        if (done != null) {
            QuizResult(kind, score, questions.size, done, onRestart, onExit)
        } else {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        tr(
                            "Вопрос ${index + 1} из ${questions.size}",
                            "Сұрақ ${index + 1} / ${questions.size}"
                        ),
                        style = Type.small.merge(tabular), color = muted, fontWeight = FontWeight.SemiBold
                    )
                    Spacer(Modifier.weight(1f))
                    // Red only while the question is unanswered and 10 or fewer seconds remain.
                    val urgent = picked == null && secondsLeft <= 10
                    // Pads to two digits after a fixed "0:", so 7 shows as "0:07" and 30 as
                    // "0:30". The format holds while seconds stay below 60.
                    Text(
                        "0:" + secondsLeft.toString().padStart(2, '0'),
                        modifier = Modifier.semantics {
                            // Screen readers get a worded count instead of the clock-style text.
                            contentDescription = tr("Осталось секунд: $secondsLeft", "Қалған секунд: $secondsLeft")
                        },
                        color = if (urgent) danger else ink,
                        fontWeight = FontWeight.ExtraBold,
                        style = Type.small.merge(tabular)
                    )
                    Spacer(Modifier.width(14.dp))
                    GameIcon(GameIcons.check, success, 16.dp)
                    Text(" $score", style = Type.small.merge(tabular), color = accent, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                LinearProgressIndicator(
                    progress = { (index + (if (picked != null) 1 else 0)).toFloat() / questions.size },
                    modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                    color = accent,
                    trackColor = line,
                    drawStopIndicator = {}
                )

                Spacer(Modifier.height(18.dp))
                // index stays in range because it only grows when the current question is not the
                // last.
                val q = questions[index]

                Column(
                    Modifier
                        .fillMaxWidth().heightIn(min = 140.dp)
                        .clip(RoundedCornerShape(22.dp)).background(surface).stitched(line, 22.dp, 6.dp)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        q.text,
                        color = ink,
                        style = if (kind == QuizKind.MATH && q.text.length <= 18) {
                            Type.display.merge(tabular)
                        } else {
                            Type.title
                        }
                    )
                }

                Spacer(Modifier.height(16.dp))

                q.options.forEachIndexed { i, opt ->
                    val bgColor = when {
                        picked == null -> surface
                        i == q.correct -> accentSoft
                        i == picked -> Color(0xFFF8E0DD)
                        else -> surface
                    }
                    val stroke = when {
                        picked == null -> line
                        i == q.correct -> success
                        i == picked -> danger
                        else -> line
                    }
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 5.dp)
                            .clip(RoundedCornerShape(18.dp)).background(bgColor)
                            .border(2.dp, stroke, RoundedCornerShape(18.dp))
                            .pressable(enabled = picked == null) {
                                picked = i
                                if (i == q.correct) score += 1
                            }
                            .padding(horizontal = 16.dp, vertical = 16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Box(
                            Modifier.size(32.dp).clip(RoundedCornerShape(10.dp)).background(bg),
                            contentAlignment = Alignment.Center
                        ) {
                            // Labels each option by its position with the letter at that index.
                            Text("АБВГ"[i].toString(), color = ink, fontFamily = golos, fontWeight = FontWeight.Black)
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(opt, modifier = Modifier.weight(1f), fontSize = 17.sp, style = Type.bodyStrong)
                        if (picked != null && i == q.correct) GameIcon(GameIcons.check, success, 22.dp)
                        // The wrong-answer tag appears only on the tapped option when it is not
                        // the correct one.
                        if (picked != null && i == picked && i != q.correct) {
                            Text(tr("неверно", "қате"), color = danger, fontWeight = FontWeight.Bold, style = Type.caption)
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))
                // Shown only after a timeout, never after a tapped wrong answer.
                if (picked == -1) {
                    Text(
                        tr("Время вышло. Верный ответ отмечен галочкой.", "Уақыт бітті. Дұрыс жауап белгіленген."),
                        color = danger,
                        style = Type.bodyStrong
                    )
                    Spacer(Modifier.height(10.dp))
                }
                if (picked != null) {
                    // On the last question the button records the round and stores the reward,
                    // which switches to the result view. Otherwise it advances index and clears
                    // picked, which also gives the next question a fresh timer.
                    val last = index == questions.lastIndex
                    PrimaryButton(
                        tr(if (last) "Показать результат" else "Следующий вопрос", if (last) "Нәтижені көрсету" else "Келесі сұрақ"),
                        Modifier.fillMaxWidth(),
                        onClick = {
                            if (last) reward = vm.finishQuiz(kind, difficulty, score, questions.size)
                            else { index += 1; picked = null }
                        }
                    )
                }
            }
        }
    }
}

/**
 * Picks the message from the raw score against fixed thresholds, not a share of total. With 10
 * questions, 10 gives the all-correct line, 8 the good line, 5 the almost line and 2 the try-again
 * line.
 */
@Composable
private fun QuizResult(
    kind: QuizKind, score: Int, total: Int, reward: Reward,
    onPlayAgain: () -> Unit, onExit: () -> Unit
) {
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(Modifier.height(30.dp))
        QuizArt(kind, ink, surface)
        Spacer(Modifier.height(16.dp))
        // Shows the final score over the question count, in the same tabular display style as the
        // math questions.
        Text(tr("$score из $total", "$score / $total"), fontSize = 56.sp, style = Type.display.merge(tabular))
        Text(
            if (score == total) tr("Все ответы верные.", "Барлық жауап дұрыс.") else
                if (score >= 7) tr("Хороший результат. Кристаллы за шаг по горе твои.", "Жақсы нәтиже. Тау қадамы үшін кристалдар сенікі.")
                else if (score >= 4) tr("Почти. С 7 верными ответами дают кристаллы.", "Аз қалды. 7 дұрыс жауап болса, кристалл беріледі.")
                else tr("В следующий раз получится лучше. Вопросы перемешаются.", "Келесі жолы жақсырақ шығады. Сұрақтар араласады."),
            color = muted,
            textAlign = TextAlign.Center,
            style = Type.body
        )

        Spacer(Modifier.height(20.dp))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(tr("Награда", "Сыйлық"), color = muted, style = Type.small)
            Spacer(Modifier.height(4.dp))
            // Shows the Reward that finishQuiz returned for this round.
            RewardRow(reward)
        }

        Spacer(Modifier.height(24.dp))
        // Goes through QuizScreen's restart lambda. If vm.startGame() refuses, this result stays
        // on screen and openEnergy is called instead.
        PrimaryButton(tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onPlayAgain)
        Spacer(Modifier.height(10.dp))
        // Leaves without a dialog, since the round is already recorded.
        SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onExit)
        Spacer(Modifier.height(6.dp))
        Text(
            tr("Новая попытка стоит одну молнию.", "Жаңа әрекет бір найзағай тұрады."),
            color = muted, style = Type.caption
        )
    }
}

// Placeholder art for the result: one solid circle with the quiz's emoji.
@Composable
private fun QuizArt(kind: QuizKind, color: Color, background: Color) {
    // The quiz emoji is drawn in the given color, centred in a 96 dp circle filled with the
    // background color.
    Box(Modifier.size(96.dp).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        Text(kind.emoji, color = color, fontSize = 44.sp)
    }
}
