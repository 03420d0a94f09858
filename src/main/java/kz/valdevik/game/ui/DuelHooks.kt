package kz.valdevik.game.ui

import androidx.compose.runtime.Composable

/**
 * Hooks the host wires into a duel so the hot-seat layer can drive a game
 * under the shared top chrome without touching its internals.
 *
 *  - [answer] — the secret for this round.
 *  - [top] — the shared top panel.
 *  - [onGuess] — report a guess.
 *  - [onDone] — report the end of the round and whether it was won.
 */
class DuelHooks(
    val answer: String,
    val top: @Composable () -> Unit,
    val onGuess: (List<String>) -> Unit,
    val onDone: (won: Boolean) -> Unit,
)
