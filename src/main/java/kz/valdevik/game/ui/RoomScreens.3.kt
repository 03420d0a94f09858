package kz.valdevik.game.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

// Invite dialog shown while the view model holds a pending room invite; it cannot be dismissed by tapping outside.
@Composable
fun RoomInviteDialog(vm: GameViewModel, onAccept: (Int) -> Unit) {
    // With no pending invite nothing is drawn, so the dialog disappears as soon as roomInvite
    // becomes null.
    val inv = vm.roomInvite ?: return
    // This scope is cancelled when the dialog leaves composition, which happens once roomInvite
    // turns null, so a response still running then is cut short.
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = {},
        icon = { Text(if (inv.kind == "quiz") "\uD83E\uDDE0" else "\uD83D\uDD24", fontSize = 40.sp) },
        title = { Text(tr("${inv.name} зовёт в ${if (inv.kind == "quiz") "квиз-баттл" else "Ворлди-дуэль"}!", "${inv.name} ${roomTitle(inv.kind)} ойынына шақырады!"), style = Type.title, textAlign = TextAlign.Center) },
        text = {
            val sub = inv.title + tr(". Это бесплатно.", ". Тегін.")
            Text(sub, style = Type.body, textAlign = TextAlign.Center)
        },
        confirmButton = {
            PrimaryButton(tr("Играть", "Ойнау"), Modifier.fillMaxWidth(), onClick = { scope.launch { roomInviteDialogAccept(vm, inv, onAccept) } })
        },
        dismissButton = {
            TextButton(onClick = { scope.launch { roomInviteDialogDecline(vm, inv) } }) {
                Text(tr("Не сейчас", "Қазір емес"))
            }
        },
        containerColor = Color.White
    )
}

private suspend fun roomInviteDialogAccept(vm: GameViewModel, inv: GameViewModel.RoomInvite, onAccept: (Int) -> Unit) {
    // Only accepting forwards onAccept, so only this path can act on the Int it is given.
    vm.respondInvite(inv.roomId, true, onAccept)
}

private suspend fun roomInviteDialogDecline(vm: GameViewModel, inv: GameViewModel.RoomInvite) {
    // Declining passes a no-op callback, so nothing follows a refusal.
    vm.respondInvite(inv.roomId, false) {}
}

private fun chipRowOnClick(function: (Int) -> Unit, i: Int) {
    function(i)
}
