/*
 * Tracks one Sea Battle fleet, each ship a list of cell indices, together with the shots fired at
 * it. fire records every result in shots. sunk, sunkShips and allSunk are recomputed from that map
 * on each call, and closed uses the sunk ships to block shots at their neighbouring cells.
 */
package kz.valdevik.game.data

/** Sea Battle: one fleet and the shots fired at it. */
class SeaBoard(val ships: List<List<Int>>) {
    val shots = LinkedHashMap<Int, Shot>()

    fun sunk(ship: List<Int>) = ship.all { shots[it] == Shot.HIT || shots[it] == Shot.KILL }
    val sunkShips: List<List<Int>> get() = ships.filter { sunk(it) }
    val allSunk: Boolean get() = ships.all { sunk(it) }

    // A cell is closed once shot at or when it borders a sunk ship.
    fun closed(cell: Int) =
        cell in shots || sunkShips.any { cell in around(it) }

    fun fire(cell: Int): Shot {
        // A cell already shot, or one next to a sunk ship, returns REPEAT and nothing is recorded.
        if (closed(cell)) return Shot.REPEAT
        val ship = ships.firstOrNull { cell in it }
        if (ship == null) { shots[cell] = Shot.MISS; return Shot.MISS }
        shots[cell] = Shot.HIT
        // The hit is stored first so that sunk can see it. Then every cell of the ship is
        // rewritten to KILL.
        if (sunk(ship)) { for (c in ship) shots[c] = Shot.KILL; return Shot.KILL }
        return Shot.HIT
    }
}
