package kz.valdevik.game.ui

/**
 * Generated equality and copy cover all four fields, busy included.
 */
private data class OnlineMate(val id: Int, val name: String, val avatar: String, val busy: Boolean)
