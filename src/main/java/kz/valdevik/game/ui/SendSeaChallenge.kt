package kz.valdevik.game.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

import org.json.JSONObject

suspend fun sendSeaChallenge(vm: GameViewModel, player: OnlinePlayer, waitLeft: MutableIntState, waiting: MutableState<Pair<Int, String>?>, msg: MutableState<String?>) {
    val res = vm.sea("challenge", JSONObject().put("to", player.id))
    // A null response becomes code 0 and reaches the connection-error branch.
    val code = res?.code ?: 0
    when {
        code == 200 -> {
            val game = res?.json?.optInt("game") ?: 0
            // A 200 without a positive game id shows the connection error.
            if (game > 0) {
                // Countdown starts at 60 before the pending game is set.
                waitLeft.intValue = 60
                waiting.value = game to player.name
            } else {
                msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.")
            }
        }
        // A 409 shows the offline-or-busy message naming the player.
        code == 409 -> msg.value = tr(player.name + " уже не в сети или занят(-а).", player.name + " желіде жоқ немесе бос емес.")
        else -> msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.")
    }
}
