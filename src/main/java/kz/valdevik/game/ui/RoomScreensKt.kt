package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Reward

// Setters for the local state held by the lobby, room and battle screens.
private fun setOnlineMates(value: MutableState<List<OnlineMate>>, next: List<OnlineMate>) {
    value.value = next
}

/**
 * Assigning value notifies the composables that read this state, so they recompose with the new
 * value.
 */
private fun setRoomState(target: MutableState<RoomState>, next: RoomState) {
    target.value = next
}

private fun setLang(target: MutableState<Lang>, next: Lang) {
    target.value = next
}

private fun setDifficulty(target: MutableState<Difficulty>, next: Difficulty) {
    target.value = next
}

private fun setQuizKind(target: MutableState<QuizKind>, next: QuizKind) {
    target.value = next
}

private fun setReward(target: MutableState<Reward>, next: Reward) {
    target.value = next
}

private fun setText(target: MutableState<String>, next: String) {
    target.value = next
}

/**
 * A null next is stored as is, clearing any previous number.
 */
private fun setIntegerState(target: MutableState<Int?>, next: Int?) {
    target.value = next
}

/**
 * Writing intValue keeps the number unboxed, unlike a MutableState<Int>.
 */
private fun setFirstIntState(target: MutableIntState, next: Int) {
    target.intValue = next
}

private fun setSecondIntState(target: MutableIntState, next: Int) {
    target.intValue = next
}

private fun setThirdIntState(target: MutableIntState, next: Int) {
    target.intValue = next
}
