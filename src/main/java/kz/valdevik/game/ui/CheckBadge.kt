package kz.valdevik.game.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The last badge is drawn larger, at 16dp rather than 12dp.
 */
@Composable
fun CheckBadge(last: Boolean) = GameIcon(GameIcons.check, Color.White, if (last) 16.dp else 12.dp)
