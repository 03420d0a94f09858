package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kz.valdevik.game.data.tr

@Composable
private fun QuizRoundExitButton(confirmLeave: MutableState<Boolean>) {
    val cancel = remember {
        {
            // Only closes the leave confirmation; unlike finishing, no quiz result is recorded.
            confirmLeave.value = false
            Unit
        }
    }
    TextButton(cancel) {
        Text(tr("Вернуться", "Қайту"))
    }
}
