package kz.valdevik.game.ui

/**
 * Immutable snapshot of one room participant; me and host are separate flags.
 */
private data class RoomPlayer(
    val id: Int,
    val name: String,
    val avatar: String,
    val status: String,
    val score: Int,
    val done: Boolean,
    val place: Int,
    val step: Int,
    val rows: List<String>,
    val attempts: Int,
    val won: Boolean,
    val me: Boolean,
    val host: Boolean,
)
