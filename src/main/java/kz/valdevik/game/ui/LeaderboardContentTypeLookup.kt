package kz.valdevik.game.ui

// Maps a list index to the content type of the item at that index.
class LeaderboardContentTypeLookup(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * An index outside items throws; a null result means no content type.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
