/*
 * Levels pair a saved code with RU/KZ labels chosen through tr; factor is only shown in
 * pointsLabel, while reward code elsewhere uses the ordinal 0, 1 or 2.
 */
package kz.valdevik.game.data

/** Сложность игры с множителем очков. */
enum class Difficulty(val code: String, private val titleRu: String, private val titleKz: String, private val hintRu: String, private val hintKz: String, private val factor: String) {
    EASY("easy", "Лёгкая", "Жеңіл", "Частые, знакомые всем слова", "Жиі кездесетін, бәріне таныс сөздер", "×0,7"),
    MEDIUM("medium", "Средняя", "Орташа", "Слова посложнее, реже встречаются", "Қиындау, сирек кездесетін сөздер", "×1"),
    HARD("hard", "Трудная", "Қиын", "Редкие слова и повторы букв", "Сирек сөздер мен қайталанатын әріптер", "×1,5");

    val title get() = tr(titleRu, titleKz)
    val hint get() = tr(hintRu, hintKz)
    val pointsLabel get() = tr("очки ", "ұпай ") + factor

    companion object {
        /**
         * A null or unknown code, such as a missing saved setting, falls back to MEDIUM.
         */
        fun of(code: String?) = entries.firstOrNull { it.code == code } ?: MEDIUM
    }
}
