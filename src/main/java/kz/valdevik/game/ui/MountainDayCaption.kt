package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.CalDay

/**
 * This is the faded variant, with half-alpha ink at 8sp Bold, against the full-ink 10sp number.
 */
@Composable
fun MountainDayCaption(day: CalDay) = Text(
    day.day.toString(), color = ink.copy(alpha = 0.5f), fontSize = 8.sp, fontWeight = FontWeight.Bold, fontFamily = golos, style = tabular)
