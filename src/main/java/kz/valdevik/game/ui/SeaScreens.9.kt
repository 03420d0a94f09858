package kz.valdevik.game.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.tr
import org.json.JSONObject

private fun readOnlineJson(state: MutableState<JSONObject?>): JSONObject? = state.value

internal fun readOnlineRows(state: MutableState<List<List<Int>>>): List<List<Int>> = state.value

private fun readOnlineReward(state: MutableState<Reward?>): Reward? = state.value

private fun readOnlineLong(state: MutableLongState): Long = state.longValue

private fun readOnlineString(state: MutableState<String?>): String? = state.value

private fun readOnlineFlag(state: MutableState<Boolean>): Boolean = state.value

internal fun setOnlineFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readOnlineBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setOnlineBusy(state: MutableState<Boolean>, value: Boolean) { state.value = value }

// Taps are ignored while a request is still in flight.
private fun onOnlineRequestClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: GameViewModel,
    playerId: Int,
    result: MutableState<String?>,
) {
    // The flag is set before launching, so a second tap that arrives before the coroutine starts
    // is already rejected. busy is passed on to the request, and until it returns to false every
    // later tap is dropped.
    if (!readOnlineFlag(busy)) {
        setOnlineFlag(busy, true)
        scope.launch { sendOnlineRequest(model, playerId, result, busy) }
    }
}

private fun onOnlineRoundClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    model: GameViewModel,
    playerId: Int,
    result: MutableState<String?>,
    round: Int,
) {
    // This uses the same check-then-set as the request click. If both receive the same busy state,
    // a round tap is ignored while a request is pending, and the other way round.
    if (!readOnlineFlag(busy)) {
        setOnlineFlag(busy, true)
        scope.launch { sendOnlineRound(model, playerId, round, result, busy) }
    }
}

private fun onOnlineChatSend(
    scope: CoroutineScope,
    model: GameViewModel,
    playerId: Int,
    message: String,
) {
    // There is no busy guard here, so quick repeated sends each launch their own coroutine and may
    // run at the same time.
    scope.launch { sendOnlineChat(model, playerId, message) }
}

private fun onOnlineCallbackRun(
    scope: CoroutineScope,
    model: GameViewModel,
    playerId: Int,
    callback: () -> Unit,
) {
    scope.launch { runOnlineCallback(model, playerId, callback) }
}

@Composable
fun SeaInviteDialog(vm: GameViewModel, onAccept: (sessionId: Int) -> Unit) {
    // inv is captured here, so Accept and Decline act on this invite even if vm.seaInvite changes
    // before their coroutine runs. With no invite, nothing is drawn.
    val inv = vm.seaInvite ?: return
    // This scope belongs to the dialog's composition, so if the dialog leaves the screen, any
    // accept or decline still running is cancelled.
    val scope = rememberCoroutineScope()
    // onDismissRequest does nothing, so a back press or an outside tap leaves the dialog open; it
    // only goes away through Accept or Decline.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            PrimaryButton(
                tr("Принять", "Қабылдау"),
                Modifier.fillMaxWidth(),
                onClick = { scope.launch { acceptSeaInvite(vm, inv, onAccept) } },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { scope.launch { declineSeaInvite(vm, inv) } },
                content = { Text(tr("Отклонить", "Бас тарту"), color = KolorGray) },
            )
        },
        icon = { Text("⚔️", fontSize = 30.sp) },
        title = {
            Text(
                tr("${inv.name} вызывает на морской бой!", "${inv.name} теңіз шайқасына шақырады!"),
                textAlign = TextAlign.Center,
                style = Type.title,
            )
        },
        text = {
            Text(
                tr("18 саводоми – быстро на соревновании МатраSHмаТика! Оға кизыға боламыз ба?", "18 саводоми – шапшаң қарсылас матрасҳмида"),
                color = KolorGray,
                style = Type.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        containerColor = Color.White,
    )
}

/**
 * Readers are notified only when a new list is assigned here.
 */
private fun setLobbyPlayers(state: MutableState<List<OnlinePlayer>>, value: List<OnlinePlayer>) { state.value = value }

internal fun setLobbyPair(state: MutableState<Pair<Int, String>?>, value: Pair<Int, String>?) { state.value = value }

internal fun setLobbyInt(state: MutableIntState, value: Int) { state.intValue = value }

internal fun setLobbyString(state: MutableState<String?>, value: String?) { state.value = value }

private fun setGridRow(state: MutableIntState, value: Int) { state.intValue = value }

private fun setGridColumn(state: MutableIntState, value: Int) { state.intValue = value }

private fun setGridMarks(state: MutableState<Set<Int>>, value: Set<Int>) { state.value = value }

private fun setBotScreenInt(state: MutableIntState, value: Int) { state.intValue = value }

private fun setBotRounds(state: MutableState<List<List<Int>>>, value: List<List<Int>>) { state.value = value }

private fun setBotRoundString(state: MutableState<String?>, value: String?) { state.value = value }

private fun setBotRoundInt(state: MutableIntState, value: Int) { state.intValue = value }

private fun setBotRoundReward(state: MutableState<Reward?>, value: Reward?) { state.value = value }

internal fun setOnlineJson(state: MutableState<JSONObject?>, value: JSONObject?) { state.value = value }

private fun setOnlineRows(state: MutableState<List<List<Int>>>, value: List<List<Int>>) { state.value = value }

private fun setOnlineReward(state: MutableState<Reward?>, value: Reward?) { state.value = value }

private fun setOnlineLong(state: MutableLongState, value: Long) { state.longValue = value }

internal fun setOnlineString(state: MutableState<String?>, value: String?) { state.value = value }
