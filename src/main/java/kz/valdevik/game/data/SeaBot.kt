/*
 * Picks the bot's next target among the board's cells that are not closed. EASY always fires at
 * random. Higher levels first aim next to cells marked HIT. HARD then hunts on a diagonal lattice,
 * and every level falls back to a random free cell.
 */
package kz.valdevik.game.data

import kotlin.random.Random

class SeaBot(private val d: Difficulty, private val r: Random) {
    fun next(board: SeaBoard): Int {
        val free = (0 until 100).filter { !board.closed(it) }
        if (d == Difficulty.EASY) return free.random(r)
        val hits = board.shots.filter { it.value == Shot.HIT }.keys.toList()
        if (hits.isNotEmpty()) {
            // When the hits share a row, the two ends are extended within that row; otherwise they
            // are extended up and down, and the filter on free drops cells off the board.
            val near = if (hits.size >= 2) {
                val rows = hits.map { it / SEA_N }.toSet().size == 1
                val s = hits.sorted()
                if (rows) listOf(s.first() - 1, s.last() + 1).filter { it / SEA_N == s.first() / SEA_N && it in 0 until 100 }
                else listOf(s.first() - SEA_N, s.last() + SEA_N)
            } else {
                val h = hits.first()
                listOfNotNull(
                    (h - SEA_N).takeIf { it >= 0 },
                    (h + SEA_N).takeIf { it < 100 },
                    (h - 1).takeIf { h % SEA_N > 0 },
                    (h + 1).takeIf { h % SEA_N < SEA_N - 1 },
                )
            }.filter { it in free }
            if (near.isNotEmpty()) return near.random(r)
        }
        if (d == Difficulty.HARD) {
            // Hunt on a diagonal grid spaced by the largest ship still afloat
            val step = maxOf(board.ships.filter { !board.sunk(it) }.maxOfOrNull { it.size } ?: 1, 2)
            // With step 4, cells whose row plus column is a multiple of 4 qualify, for example 0,
            // 4 and 13; maxOf keeps the step at 2 or more.
            val par = free.filter { (it / SEA_N + it % SEA_N) % step == 0 }
            if (par.isNotEmpty()) return par.random(r)
        }
        return free.random(r)
    }
}
