package kz.valdevik.game.ui

/**
 * Same fields as OnlineMate but a separate type, so the two never compare equal.
 */
private data class OnlinePlayer(val id: Int, val name: String, val avatar: String, val busy: Boolean)
