/*
 * Day of month with its game count from the season calendar.
 */
package kz.valdevik.game.data

data class CalDay(val day: Int, val games: Int, val status: String)
