/*
 * Defines the two interface languages and looks one up by its code.
 */
package kz.valdevik.game.data

enum class UiLang(val code: String, val label: String) {
    RU("ru", "Русский"),
    KZ("kz", "Қазақша");

    companion object {
        /**
         * A null or unknown code, including one in a different letter case, gives null.
         */
        fun of(code: String?): UiLang? = entries.firstOrNull { it.code == code }
    }
}
