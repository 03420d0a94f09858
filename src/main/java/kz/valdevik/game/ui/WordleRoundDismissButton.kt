package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Dismiss button of the leave dialog: only closes the dialog.
internal class WordleRoundDismissButton(
    private val confirmLeave: MutableState<Boolean>,
    private val label: @Composable RowScope.() -> Unit
) {
    @Composable
    operator fun invoke() {
        // finished and the guesses are left untouched, so the round goes on as it was.
        TextButton(onClick = { confirmLeave.value = false }, content = label)
    }
}
