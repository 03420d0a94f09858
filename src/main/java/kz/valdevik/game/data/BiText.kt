package kz.valdevik.game.data

/** RU/KZ-пара текста для контента. */
class BiText(val ru: String, val kz: String) {
    /**
     * The language is chosen on every read, so a language switch shows at once.
     */
    val text get() = tr(ru, kz)
}
