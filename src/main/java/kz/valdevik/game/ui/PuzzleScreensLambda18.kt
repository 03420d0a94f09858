package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kz.valdevik.game.data.LinkCard

/**
 * Zero-argument counterpart of PuzzleScreensLambda16 over the same captured state. It forwards
 * every field, in order, to puzzleScreensLambda18.
 */
class PuzzleScreensLambda18(
    val card: LinkCard,
    val onAnswer: (Boolean) -> Unit,
    val words: List<String>,
    val input: MutableState<String>,
    val feedback: MutableState<String?>,
    val wrongCount: MutableIntState,
    val hintCount: MutableIntState,
    val showResult: MutableState<Boolean>,
) : Function0<Unit> {
  override fun invoke(): Unit = puzzleScreensLambda18(card, onAnswer, words, input, feedback,
      wrongCount, hintCount, showResult)
}
