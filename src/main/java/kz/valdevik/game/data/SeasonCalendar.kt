/*
 * Bundles a calendar's days with today's need and its repair and freeze counts.
 */
package kz.valdevik.game.data

data class SeasonCalendar(
    val days: List<CalDay>,
    val needToday: Int,
    val repairsLeft: Int,
    val freezesHeld: Int,
    val maxFreezes: Int,
)
