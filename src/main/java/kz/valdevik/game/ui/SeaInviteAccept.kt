package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.GameViewModel.SeaInvite

import org.json.JSONObject

suspend fun seaInviteAccept(vm: GameViewModel, invite: SeaInvite, onAccept: (Int) -> Unit) {
    val res = vm.sea("respond", JSONObject().put("game", invite.game).put("accept", true))
    // Invite is cleared whatever the reply; only a 200 calls onAccept.
    vm.clearSeaInvite()
    if (res?.code == 200) {
        onAccept(invite.game)
    }
}
