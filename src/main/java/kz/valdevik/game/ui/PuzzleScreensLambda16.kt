package kz.valdevik.game.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.LinkCard

/**
 * Keyboard action handler over the same state as PuzzleScreensLambda18. The KeyboardActionScope is
 * passed last to puzzleScreensLambda16.
 */
class PuzzleScreensLambda16(
    val card: LinkCard,
    val onAnswer: (Boolean) -> Unit,
    val words: List<String>,
    val input: MutableState<String>,
    val feedback: MutableState<String?>,
    val wrongCount: MutableIntState,
    val hintCount: MutableIntState,
    val showResult: MutableState<Boolean>,
) : Function1<KeyboardActionScope, Unit> {
  override fun invoke(actionScope: KeyboardActionScope): Unit = puzzleScreensLambda16(card, onAnswer, words,
      input, feedback, wrongCount, hintCount, showResult, actionScope)
}
