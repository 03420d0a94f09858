package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import kz.valdevik.game.data.tr

/**
 * Reads intValue inside the lambda, so the label updates as the count changes; the total 10 is
 * fixed.
 */
private val PuzzleCountText: @Composable (MutableIntState) -> Unit = { current ->
    Text(
        tr(
            "Засчитаем то, что уже есть: ${current.intValue} из 10.",
            "Қазіргі нәтиже есептеледі: 10 ішінен ${current.intValue}.",
        ),
        style = Type.body,
    )
}
