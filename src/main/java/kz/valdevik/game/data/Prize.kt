/*
 * Groups a month, a place and a count of season coins.
 */
package kz.valdevik.game.data

data class Prize(val month: String, val place: Int, val seasonCoins: Int)
