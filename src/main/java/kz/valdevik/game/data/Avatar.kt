/*
 * Shop entry priced in coins, or in gems when forGems; kingOnly ones can't be bought.
 */
package kz.valdevik.game.data

data class Avatar(val emoji: String, private val nameRu: String, val price: Int,
    val forGems: Boolean = false, private val nameKz: String = nameRu, val kingOnly: Boolean = false) {
    val name get() = tr(nameRu, nameKz)
}
