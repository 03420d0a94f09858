/*
 * One leaderboard snapshot: top rows, the viewer's own row and optional season king, prize and
 * calendar.
 */
package kz.valdevik.game.data

data class Leaderboard(val top: List<LbEntry>, val me: LbEntry?, val players: Int,
                       val month: String = "",
                       val daysLeft: Int = 0,
                       val king: King? = null,
                       val myPrize: Prize? = null,
                       val calendar: SeasonCalendar? = null)
