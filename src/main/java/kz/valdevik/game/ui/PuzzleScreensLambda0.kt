package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kz.valdevik.game.data.Reward

/**
 * Holds what a zero-argument callback needs and forwards every field unchanged, in declared order,
 * to puzzleScreensLambda0 on each call.
 */
class PuzzleScreensLambda0(
    val level: Int,
    val answers: SnapshotStateList<Int>,
    val hints: SnapshotStateList<Int>,
    val words: List<String>,
    val onCorrect: (Reward) -> Unit,
    val count: Int,
    val onWrong: (String) -> Unit,
    val scope: CoroutineScope,
    val result: MutableState<Boolean?>,
    val hintCount: MutableIntState,
) : Function0<Unit> {
  override fun invoke(): Unit = puzzleScreensLambda0(level, answers, hints, words, onCorrect,
      count, onWrong, scope, result, hintCount)
}
