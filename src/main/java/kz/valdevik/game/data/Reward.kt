/*
 * Holds the coins and gems given by one reward.
 */
package kz.valdevik.game.data

data class Reward(val coins: Int = 0, val gems: Int = 0)
