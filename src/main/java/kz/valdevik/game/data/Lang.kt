/*
 * Lists the word-game languages, each with a code, a file key, a title and keyboard rows. game
 * builds the identifier, and words delegates to Words.
 */
package kz.valdevik.game.data

enum class Lang(val code: String, val file: String, val title: String, val rows: List<String>) {
    RU("RU", "ru", "Вордли", listOf("ЙЦУКЕНГШЩЗХЪ", "ФЫВАПРОЛДЖЭ", "ЯЧСМИТЬБЮ")),
    KZ("KZ", "kz", "Вордли KZ", listOf("ӘІҢҒҮҰҚӨҺ", "ЙЦУКЕНГШЩЗХ", "ФЫВАПРОЛДЖЭ", "ЯЧСМИТЬБЮ")),
    EN("EN", "en", "Wordle EN", listOf("QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM"));

    val game get() = "wordle_$file"

    fun words(difficulty: Difficulty) = Words.get(this, difficulty)
}
