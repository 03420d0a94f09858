package kz.valdevik.game.ui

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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Question
import kz.valdevik.game.data.tr
import org.json.JSONArray

/**
 * Quiz battle screen: builds the question list from the room payload, runs the
 * per-question timer and answer flow, and draws the question, progress bar and option cards.
 */
@Composable
private fun BattleQuiz(
    model: GameViewModel,
    roomId: Int,
    state: RoomState,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    // Parsed once per composition without a key, so later payload changes in state are not picked
    // up. A missing payload yields an empty list, and a missing "correct" reads as 0.
    val questions = remember {
        val arr = state.j.optJSONArray("payload") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val opts = o.optJSONArray("options") ?: JSONArray()
            Question(
                text = o.optString("text"),
                options = (0 until opts.length()).map { opts.optString(it) },
                correct = o.optInt("correct"),
            )
        }
    }
    val answers = remember { mutableStateListOf<Int>() }
    val times = remember { mutableStateListOf<Int>() }
    var idx by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<Int?>(null) }
    var timeLeft by remember { mutableIntStateOf(150) } // tenths of a second, 15 s per question
    var myScore by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    fun answer(choice: Int) {
        // Both a tap and timer expiry call this, so the first call wins and later ones are ignored
        // until the next question resets selected.
        if (selected != null) return
        selected = choice
        answers.add(choice)
        // Elapsed time in milliseconds, since timeLeft counts tenths: answering at timeLeft 120
        // stores (150 - 120) * 100 = 3000.
        times.add((150 - timeLeft) * 100)
        // Integer bonus of timeLeft / 3 gives at most 50 (150 / 3) for an instant answer and 10
        // with 3 s left, so one question is worth at most 150.
        if (choice == questions[idx].correct) myScore += 100 + timeLeft / 3
        // Timeouts also append -1, so answers reaches questions.size exactly once and the result
        // is sent a single time.
        if (answers.size == questions.size) {
            // toList hands over snapshots, so the sent lists stay fixed whatever happens to the
            // state lists afterwards.
            scope.launch { model.battleFinish(roomId, answers.toList(), times.toList()) }
        }
    }

    // Per-question timer: counts down in 100 ms steps; on expiry without an answer
    // a choice of -1 is sent, then the next question follows after a short pause.
    LaunchedEffect(idx) {
        if (idx >= questions.size) return@LaunchedEffect
        selected = null
        timeLeft = 150
        // A tap sets selected, which ends the loop early and leaves timeLeft frozen at the moment
        // of the answer.
        while (timeLeft > 0 && selected == null) { delay(100); timeLeft -= 1 }
        if (selected == null) answer(-1)
        // Pause keeps the revealed correct and wrong colours visible before moving on.
        delay(900)
        // The last question ends the battle instead of incrementing, so idx never passes lastIndex
        // and questions[idx] stays valid.
        if (idx == questions.lastIndex) onFinished() else idx += 1
    }

    // Must run before questions[idx] is read, since an empty list has no index 0.
    if (questions.isEmpty()) {
        RoomWaitOthers(state)
        return
    }
    val q = questions[idx]

    Column(Modifier.fillMaxSize().background(Bg)) {
        ScreenHeader(roomTitle("quiz"), onBack, sub = state.title)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Scoreboard(state, mine = true)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Вопрос ${idx + 1} из ${questions.size}", "Сұрақ ${idx + 1} / ${questions.size}"),
                    Modifier.weight(1f),
                    color = Muted, style = Type.small,
                )
                Text(tr("Мои очки: $myScore", "Ұпайым: $myScore"), fontWeight = FontWeight.Bold, style = Type.small.merge(Tabular))
            }
            Spacer(Modifier.height(6.dp))
            LinearProgressIndicator(
                { timeLeft / 150f }, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                color = if (timeLeft <= 50) Danger else Accent, trackColor = Line,
                drawStopIndicator = {},
            )
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier.fillMaxWidth().heightIn(min = 110.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Surface)
                    .stitched(Line, 22.dp, 6.dp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
            ) { Text(q.text, color = Ink, style = Type.title) }
            Spacer(Modifier.height(12.dp))
            q.options.forEachIndexed { i, opt ->
                val chosen = selected
                // A timeout stores -1, so only the correct option is highlighted and none is
                // marked as chosen.
                val revealed = chosen != null
                val correct = i == q.correct
                val barColor = when {
                    !revealed -> Surface
                    correct -> AccentSoft
                    i == chosen -> Color(0xFFF8E0DD)
                    else -> Surface
                }
                val border = when {
                    !revealed -> Line
                    correct -> Success
                    i == chosen -> Danger
                    else -> Line
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(18.dp)).background(barColor)
                        .border(2.dp, border, RoundedCornerShape(18.dp))
                        .pressable(!revealed) { answer(i) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(Bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Letter labels exist for at most four options.
                        Text("АБВГ"[i].toString(), color = Ink, fontWeight = FontWeight.Black, fontFamily = Golos)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(opt, Modifier.weight(1f), style = Type.bodyStrong)
                    if (revealed && correct) GameIcon(GameIcons.check, Success, 20.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                tr(
                    "Верно — 100 очков и до 50 за скорость.",
                    "Дұрыс — 100 ұпай және жылдамдық үшін 50-ге дейін.",
                ),
                color = Muted, style = Type.caption,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}
