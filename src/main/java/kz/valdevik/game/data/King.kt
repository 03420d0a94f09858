/*
 * Immutable record of a month, player id, name, avatar, coins and a me flag.
 */
package kz.valdevik.game.data

data class King(
    val month: String,
    val id: Int,
    val name: String,
    val avatar: String,
    val coins: Int,
    val me: Boolean,
)
