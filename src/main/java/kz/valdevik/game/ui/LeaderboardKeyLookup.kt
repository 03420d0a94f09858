package kz.valdevik.game.ui

// Maps a list index to the key of the item at that index.
class LeaderboardKeyLookup(private val key: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws; key may return null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
