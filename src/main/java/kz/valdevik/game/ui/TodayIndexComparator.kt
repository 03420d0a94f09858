package kz.valdevik.game.ui

import kotlin.comparisons.compareValues

// Orders today's index after all other indices.
internal class TodayIndexComparator<T>(private val todayIdx: Int) : Comparator<T> {
    /**
     * Elements are cast to Int, so a non-Int element throws ClassCastException. False sorts before
     * true, and all other indices compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as Int) == todayIdx, (b as Int) == todayIdx)
}
