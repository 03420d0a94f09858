package kz.valdevik.game.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.remember
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.Reward

/**
 * Leave button of the puzzle round: hides the leave confirmation, finishes the round with the
 * current value and then calls [onExit].
 */
internal class PuzzleRoundExitButton(
  private val vm: GameViewModel,
  private val kind: PuzzleKind,
  private val difficulty: Difficulty,
  private val onExit: () -> Unit,
  private val confirmLeave: MutableState<Boolean>,
  private val current: MutableIntState,
  private val reward: MutableState<Reward?>,
  private val finalScore: MutableIntState,
) : Function2<Composer, Int, Unit> {
  override fun invoke(composer: Composer, changed: Int) {
    // Skip recomposition when the changed bits show no change and the composer allows it.
    if ((changed and 3) == 2 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-2117560908, changed, -1, "kz.valdevik.game.ui.PuzzleRound.<anonymous> (PuzzleScreens.kt:122)")
      }
      // Keyed only on vm, kind, difficulty and onExit. The state holders are read when the button
      // is clicked, so the latest values are used.
      val onClick = remember(vm, kind, difficulty, onExit) {
        {
          confirmLeave.value = false
          // Runs with current's value at click time, after the confirmation is hidden and before
          // onExit leaves the screen.
          puzzleRoundFinish(vm, kind, difficulty, reward, finalScore, current.intValue)
          onExit()
        }
      }
      TextButton(onClick = onClick, content = `ComposableSingletons$PuzzleScreensKt`.`lambda-1`)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
