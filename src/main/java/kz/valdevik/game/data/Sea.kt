/*
 * Models a 10 by 10 sea-battle grid whose cells are numbered row * SEA_N + column, and provides
 * random fleet placement, fleet validation and scoring. randomFleet and validFleet both rely on
 * around to keep ships from touching, even diagonally, and both check the fleet against the ship
 * lengths in FLEET.
 */
package kz.valdevik.game.data

import kotlin.random.Random

const val SEA_N = 10

/**
 * validFleet compares the ship sizes, sorted in descending order, against this list, so the list
 * must stay in descending order.
 */
val FLEET = listOf(4, 3, 3, 2, 2, 2, 1, 1, 1, 1)

fun cellOf(r: Int, c: Int): Int = r * SEA_N + c

/**
 * Returns every in-bounds cell in the 3x3 block around any ship cell, minus the ship's own cells;
 * for example, ship [0, 1] gives {2, 10, 11, 12}.
 */
fun around(ship: List<Int>): Set<Int> {
    val out = HashSet<Int>()
    for (cell in ship) {
        val r0 = cell / SEA_N
        val c0 = cell % SEA_N
        for (dr in -1..1) for (dc in -1..1) {
            val r = r0 + dr
            val c = c0 + dc
            if (r in 0 until SEA_N && c in 0 until SEA_N) out.add(cellOf(r, c))
        }
    }
    out.removeAll(ship.toSet())
    return out
}

fun randomFleet(r: Random): List<List<Int>> {
    while (true) {
        val ships = ArrayList<List<Int>>()
        val forbidden = HashSet<Int>()
        var ok = true
        for (size in FLEET) {
            var placed = false
            for (attempt in 0 until 200) {
                if (placed) break
                val horizontal = r.nextBoolean()
                // A horizontal ship may start in any row but only in the first SEA_N + 1 - size
                // columns, so a size-4 ship starts in column 0 to 6 and ends by column 9.
                val row = r.nextInt(if (horizontal) SEA_N else SEA_N + 1 - size)
                val col = r.nextInt(if (horizontal) SEA_N + 1 - size else SEA_N)
                val ship = (0 until size).map { i -> if (horizontal) cellOf(row, col + i) else cellOf(row + i, col) }
                // A spot that overlaps or touches an earlier ship is skipped, and another random
                // spot is tried.
                if (ship.any { it in forbidden }) continue
                ships.add(ship)
                forbidden.addAll(ship)
                forbidden.addAll(around(ship))
                placed = true
            }
            // Start over with a fresh board if a ship could not be placed
            if (!placed) { ok = false; break }
        }
        if (ok) return ships
    }
}

fun validFleet(ships: List<List<Int>>): Boolean {
    // A missing, extra or wrong-length ship makes the sorted sizes differ from FLEET, so the fleet
    // fails here.
    if (ships.map { it.size }.sortedDescending() != FLEET) return false
    val all = HashSet<Int>()
    for (ship in ships) {
        if (ship.any { it !in 0..99 }) return false
        val rows = ship.map { it / SEA_N }.toSet()
        val cols = ship.map { it % SEA_N }.toSet()
        val sorted = ship.sorted()
        // A ship is straight only when its sorted cells step by 1 within one row, or by SEA_N
        // within one column; a one-cell ship passes both tests.
        val horizontal = rows.size == 1 && sorted.zipWithNext().all { it.second - it.first == 1 }
        val vertical = cols.size == 1 && sorted.zipWithNext().all { it.second - it.first == SEA_N }
        if (!horizontal && !vertical) return false
        all.addAll(ship)
    }
    // Fewer distinct cells than the fleet total of 20 means two ships share a cell.
    if (all.size != FLEET.sum()) return false
    // A ship cell inside another ship's surrounding ring means those two ships touch.
    for (ship in ships) for (cell in around(ship)) if (cell in all) return false
    return true
}

/**
 * A win scores 10; a loss scores the ships sunk, capped at 9 so that it stays below a win.
 */
fun seaScore(won: Boolean, sunk: Int): Int = if (won) 10 else sunk.coerceIn(0, 9)
