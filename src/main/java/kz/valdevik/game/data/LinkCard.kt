package kz.valdevik.game.data

/** Цепочка слов и допустимые ответы. */
class LinkCard(val words: List<String>, val answers: List<String>) {
    /** Каноничный ответ (первый). */
    val main: String get() = answers.first()
}
