package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.GameViewModel.SeaInvite

import org.json.JSONObject

suspend fun seaInviteDecline(vm: GameViewModel, invite: SeaInvite) {
    // Reply is ignored; the invite is cleared even if this fails.
    vm.sea("respond", JSONObject().put("game", invite.game).put("accept", false))
    vm.clearSeaInvite()
}
