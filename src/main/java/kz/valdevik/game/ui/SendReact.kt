package kz.valdevik.game.ui

import kz.valdevik.game.data.GameViewModel
import org.json.JSONObject

/**
 * The reply from vm.sea is discarded, so nothing here confirms delivery.
 */
internal suspend fun sendReact(vm: GameViewModel, game: Int, emoji: String) { vm.sea("react", JSONObject().put("game", game).put("emoji", emoji)) }
