package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.buildQuiz
import kz.valdevik.game.data.tr
import org.json.JSONArray
import org.json.JSONObject

// Asks the server to create a room for the picked players; `sending` blocks repeated requests.
private fun invite(players: SnapshotStateList<Int>, kind: String, model: GameViewModel, scope: CoroutineScope, sending: MutableState<Boolean>, quizDiff: MutableState<Difficulty>, quizKind: MutableState<QuizKind>, wordLang: MutableState<Lang>, onRoom: (Int) -> Unit, msg: MutableState<String>) {
    if (players.isEmpty() || sending.value) return
    // Set before the coroutine starts, so a second tap during the network call returns early at
    // the guard above.
    sending.value = true
    val body = JSONObject().put("kind", kind).put("players", JSONArray(players.toList())).put("difficulty", quizDiff.value.code)
    if (kind == "quiz") {
        val qs = buildQuiz(quizKind.value, quizDiff.value)
        // The quiz questions are built on this device and sent whole, each with its text, options
        // and correct answer.
        body.put("payload", JSONArray(qs.map { JSONObject().put("text", it.text).put("options", JSONArray(it.options)).put("correct", it.correct) }))
            .put("title", quizKind.value.title + ", " + quizDiff.value.title.lowercase()).put("lang", model.uiLang.code)
    } else {
        // One random word is picked here. Its language is sent as "lang", while a quiz sends the
        // interface language.
        body.put("payload", JSONObject().put("word", wordLang.value.words(quizDiff.value).random()))
            .put("title", wordLang.value.title + ", " + quizDiff.value.title.lowercase()).put("lang", wordLang.value.code)
    }
    scope.launch {
        val res = model.room("create", body)
        // Cleared before the result is checked, so every answer, including no response, allows
        // another invite.
        sending.value = false
        // A null result means no response and falls to the else branch, which shows the
        // no-connection message.
        when (res?.code) {
            // optInt yields 0 when "room" is absent, and onRoom runs only for a positive id, so a
            // 200 without a room does nothing.
            200 -> { val roomId = res?.json?.optInt("room") ?: 0; if (roomId > 0) onRoom(roomId) }
            409 -> msg.value = tr("Кто-то из выбранных уже занят или вышел из сети.", "Таңдалғандардың бірі бос емес немесе желіден шықты.")
            else -> if (res == null) msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.") else msg.value = tr("Не получилось создать игру. Попробуй ещё раз.", "Ойын құрылмады. Тағы көр.")
        }
    }
}

// Row of equal-width chips; the chip at selectedIndex is highlighted.
@Composable
private fun ChipRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // A selectedIndex outside the labels' range leaves every chip unhighlighted.
        labels.forEachIndexed { index, label ->
            val active = selectedIndex == index
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) Ink else Surface)
                    .border(1.dp, if (active) Ink else Line, RoundedCornerShape(14.dp))
                    .pressable { onSelect(index) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (active) Color.White else Ink,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = Type.small
                )
            }
        }
    }
}
