package kz.valdevik.game.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Cancelling the coroutine during the three-second delay leaves the reaction shown.
 */
internal suspend fun clearShownReactLater(shownReact: MutableState<String?>) { delay(3000); shownReact.value = null }
