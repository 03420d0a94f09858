package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.CalDay

/**
 * Full ink at 10sp ExtraBold. MountainDayCaption is the faded, smaller counterpart.
 */
@Composable
fun MountainDayNumber(day: CalDay) = Text(
    day.day.toString(), color = ink, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, fontFamily = golos, style = tabular)
