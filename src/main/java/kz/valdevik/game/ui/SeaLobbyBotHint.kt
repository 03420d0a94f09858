package kz.valdevik.game.ui

import kz.valdevik.game.data.Difficulty

/**
 * Stateless singleton, so one instance is shared for every botHint lookup.
 */
object SeaLobbyBotHint : (Difficulty) -> String {
    override operator fun invoke(difficulty: Difficulty): String {
        return botHint(difficulty)
    }
}
