/*
 * Works on flat grids of n * n cells, where 0 marks an empty cell and boxes are br rows by bc
 * columns. ok tests a value against the cell's row, column and box. fill uses ok to complete a
 * grid by randomized backtracking. count uses ok to count solutions up to a limit.
 */
package kz.valdevik.game.data

import kotlin.random.Random

class SudokuSolver(val n: Int, val br: Int, val bc: Int) {
    fun ok(g: IntArray, cell: Int, v: Int): Boolean {
        val r = cell / n
        val c = cell % n
        for (i in 0 until n) {
            if (g[r * n + i] == v) return false
            if (g[i * n + c] == v) return false
        }
        // Rounds down to the box's top-left corner; for example, with br = 2, row 3 gives r0 = 2.
        val r0 = r / br * br
        val c0 = c / bc * bc
        for (rr in r0 until r0 + br) for (cc in c0 until c0 + bc) {
            if (g[rr * n + cc] == v) return false
        }
        return true
    }

    fun fill(g: IntArray, r: Random): Boolean {
        // No empty cell left means the grid is complete.
        val cell = g.indexOf(0).takeIf { it >= 0 } ?: return true
        for (v in (1..n).shuffled(r)) {
            if (ok(g, cell, v)) {
                g[cell] = v
                if (fill(g, r)) return true
                // Clearing the cell on failure leaves the grid unchanged whenever fill returns
                // false.
                g[cell] = 0
            }
        }
        return false
    }

    fun count(g: IntArray, limit: Int): Int {
        // Branch on the empty cell with the fewest candidates
        var best = -1
        var bestOpts = emptyList<Int>()
        for (i in g.indices) {
            if (g[i] != 0) continue
            val opts = (1..n).filter { ok(g, i, it) }
            // An empty cell with no candidates means no solution exists below this point.
            if (opts.isEmpty()) return 0
            if (best < 0 || opts.size < bestOpts.size) {
                best = i
                bestOpts = opts
                if (opts.size == 1) break
            }
        }
        if (best < 0) return 1
        var total = 0
        for (v in bestOpts) {
            g[best] = v
            // Each branch gets only the remaining quota, limit - total, so with limit 2 the search
            // stops at the second solution it finds; the cell is cleared after each try, which
            // leaves g unchanged on return.
            total += count(g, limit - total)
            g[best] = 0
            if (total >= limit) break
        }
        return total
    }
}
