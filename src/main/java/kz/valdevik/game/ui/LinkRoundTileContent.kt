package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Draws [main] as a single row of letter tiles sized to fit the available width; spaces become
 * half-width gaps.
 */
internal class LinkRoundTileContent(
  private val main: String,
  private val result: MutableState<Boolean?>,
  private val hints: MutableIntState,
) : Function3<BoxWithConstraintsScope, Composer, Int, Unit> {
  override fun invoke(
    boxScope: BoxWithConstraintsScope,
    composer: Composer,
    changed: Int,
  ) {
    var dirty = changed
    // When the caller has not said whether boxScope changed, ask the composer and record 4 for
    // changed or 2 for unchanged.
    if ((changed and 6) == 0) {
      dirty =
              dirty or if (composer.changed(boxScope)) 4 else 2
    }
    // Skip the body only when the recorded bits mark boxScope unchanged and the composer allows
    // skipping.
    if ((dirty and 0x13) == 0x12 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(1123818526, dirty, -1, "kz.valdevik.game.ui.LinkRound.<anonymous>.<anonymous> (PuzzleScreens.kt:704)")
      }
      // At least 1, so an empty main cannot divide by zero below. Spaces count here too, so tiles
      // are sized for the full string length.
      val letters = main.length
          .coerceAtLeast(1)
      val maxSize = 40.dp
      val gap = 4.dp
      // Each tile gets its share of the width left after one gap per letter, capped at 40dp. For
      // example, maxWidth 300dp with 10 letters gives (300 - 40) / 10 = 26dp.
      val size = minOf<Dp>(
          maxSize, (boxScope.maxWidth - gap * letters) / letters.toFloat()
      )
      Row(modifier = Modifier, horizontalArrangement = Arrangement.spacedBy(
              gap
          ), verticalAlignment = Alignment.Top) {

        var letterIndex = 0
        main.forEach { ch ->
          if (ch == ' ') {
            Spacer(Modifier.width(size/2))
          } else {
            // Once the round has a result every letter shows; before that only the hinted
            // leading letters do. Spaces do not count as letters.
            val revealed = result.value != null || letterIndex < hints.intValue
            letterIndex++
            Box(
                modifier = Modifier.size(size).clip(RoundedCornerShape(8.dp)).background(
                    when {
                      // A result colour takes priority over the hint colour. Revealed tiles get
                      // tilePresent only while the round is undecided.
                      result.value == true -> tileCorrect
                       result.value == false -> tileAbsent
                      revealed -> tilePresent
                       else -> surface
                    }
                ).border(1.5.dp, if (revealed) Color.Transparent else line, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
              if (revealed) Text(ch.toString().uppercase(), color = Color.White, fontSize = 18.sp,
                  fontWeight = FontWeight.Black, fontFamily = golos)
            }
          }
        }
      }
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
