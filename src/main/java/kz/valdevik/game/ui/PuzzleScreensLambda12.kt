package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.Sudoku

/**
 * Callback capturing the sudoku round's state. Each call passes all eleven fields, in declared
 * order, to puzzleScreensLambda12 and returns Unit.
 */
class PuzzleScreensLambda12(
    val size: Int,
    val cells: SnapshotStateList<Int>,
    val sudoku: Sudoku,
    val onPick: (Reward) -> Unit,
    val selected: Int,
    val onSelect: (Int) -> Unit,
    val count: Int,
    val confirm: MutableState<Int?>,
    val errors: MutableIntState,
    val hints: MutableIntState,
    val elapsed: MutableIntState,
) : Function0<Unit> {
  override fun invoke(): Unit = puzzleScreensLambda12(size, cells, sudoku, onPick, selected,
      onSelect, count, confirm, errors, hints, elapsed)
}
