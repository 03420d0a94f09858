package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

@Composable
private fun ProfileDeleteButton(scope: CoroutineScope, vm: GameViewModel,
    deleting: Boolean, onDeletingChange: (Boolean) -> Unit,
    onConfirmDismiss: () -> Unit, onFailed: () -> Unit) {
    // Deleting is set before the launch, so the button is disabled before the coroutine starts and
    // a second tap cannot start another delete.
    TextButton(
        onClick = { onDeletingChange(true); scope.launch {
            // The flag is cleared before branching, so a failed delete re-enables the button.
            val ok = vm.deleteAccount(); onDeletingChange(false) ; if (ok) onConfirmDismiss() else onFailed()
        } },
        enabled = !deleting,
        content = { Text(if (deleting) tr("Удаляем…", "Жойып жатырмыз…") else tr("Удалить навсегда", "Біржола жою"), color = Danger, fontWeight = FontWeight.Bold) })
}
