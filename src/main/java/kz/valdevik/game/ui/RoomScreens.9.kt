package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Question
import org.json.JSONArray
import org.json.JSONObject

// Records the chosen answer of the battle quiz and sends the progress to the server.
private fun battleQuizAnswer(
    questions: List<Question>,
    answers: SnapshotStateList<Int>,
    times: SnapshotStateList<Int>,
    roomId: Int,
    scope: CoroutineScope,
    pending: MutableState<Int?>,
    index: MutableIntState,
    ticksLeft: MutableIntState,
    m: GameViewModel,
    myScore: MutableIntState,
    choice: Int,
) {
    // Ignores taps while an answer is pending or after the last question, so a choice is never
    // recorded twice.
    if (pending.value == null && index.intValue < questions.size) {
        pending.value = choice
        answers += choice
        // Time taken in ms: the timer counts down 150 ticks of 100 ms each
        times += (150 - ticksLeft.intValue) * 100
        // Sends the full answer and time lists every time, not just the latest one.
        val body = JSONObject().put("room", roomId).put("answers", JSONArray(answers.toList())).put("ms", JSONArray(times.toList()))
        scope.launch {
            // Keeps the current score if there is no response or it has no "score" field.
            m.room("progress", body)?.json?.let { myScore.intValue = it.optInt("score", myScore.intValue) }
        }
    }
}
