/*
 * One leaderboard row as the server sends it; the fields after me default to zero.
 */
package kz.valdevik.game.data

data class LbEntry(val rank: Int, val name: String, val avatar: String, val points: Int,
                   val games: Int, val wins: Int, val level: Int, val me: Boolean,
                   val fullDays: Int = 0, val missed: Int = 0, val today: Int = 0)
