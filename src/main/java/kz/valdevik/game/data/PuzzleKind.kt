/*
 * Lists five puzzle types, each with a Russian and a Kazakh name and a game key string, and builds
 * hint text for each type and difficulty. Both title and hint pass the Russian string first and
 * the Kazakh string second to tr. The numbers in the hints are display text only: nothing here
 * sets board sizes, timers or limits.
 */
package kz.valdevik.game.data

/**
 * The ru and kz names are private and read only through title; game is the lowercase constant name
 * prefixed with puzzle_.
 */
enum class PuzzleKind(private val ru: String, private val kz: String, val game: String) {
    ANAGRAM("Анаграммы", "Анаграммалар", "puzzle_anagram"),
    SUDOKU("Судоку", "Судоку", "puzzle_sudoku"),
    PAIRS("Пары", "Жұптар", "puzzle_pairs"),
    SEQUENCE("Запомни порядок", "Ретін есте сақта", "puzzle_sequence"),
    LINK("Связь", "Байланыс", "puzzle_link");

    /**
     * A getter with no stored value, so every read calls tr again.
     */
    val title get() = tr(ru, kz)
    /**
     * Neither when has an else, so a new PuzzleKind or Difficulty value stops compiling until its
     * hint is written; for example, SUDOKU with EASY gives the 6×6 text.
     */
    fun hint(d: Difficulty) =
        when (this) {
            ANAGRAM -> when (d) {
                Difficulty.EASY -> tr("Частые слова, 30 секунд на слово",
                    "Жиі кездесетін сөздер, әр сөзге 30 секунд")
                Difficulty.MEDIUM -> tr("Слова посложнее, 30 секунд",
                    "Қиындау сөздер, 30 секунд")
                Difficulty.HARD -> tr("Редкие слова, 20 секунд",
                    "Сирек сөздер, 20 секунд")
            }
            SUDOKU -> when (d) {
                Difficulty.EASY -> tr("Поле 6×6, до 3 ошибок", "6×6 алаң, 3 қатеге дейін")
                Difficulty.MEDIUM -> tr("Поле 9×9, много подсказок, до 4 ошибок",
                    "9×9 алаң, көмек көп, 4 қатеге дейін")
                Difficulty.HARD -> tr("Поле 9×9, мало подсказок, до 5 ошибок",
                    "9×9 алаң, көмек аз, 5 қатеге дейін")
            }
            PAIRS -> when (d) {
                Difficulty.EASY -> tr("6 пар карточек", "6 жұп карта")
                Difficulty.MEDIUM -> tr("8 пар карточек", "8 жұп карта")
                Difficulty.HARD -> tr("10 пар карточек", "10 жұп карта")
            }
            SEQUENCE -> when (d) {
                Difficulty.EASY -> tr("4 плитки, показ медленный, 1 попытка",
                    "4 тақта, баяу көрсетіледі, 1 әрекет")
                Difficulty.MEDIUM -> tr("6 плиток, 2 попытки", "6 тақта, 2 әрекет")
                Difficulty.HARD -> tr("9 плиток, показ быстрый, 3 попытки",
                    "9 тақта, жылдам көрсетіледі, 3 әрекет")
            }
            LINK -> when (d) {
                Difficulty.EASY -> tr("Слова и картинки: что за группа",
                    "Сөздер мен суреттер: қандай топ")
                Difficulty.MEDIUM -> tr("Слова и картинки: о чём они",
                    "Сөздер мен суреттер: не туралы")
                Difficulty.HARD -> tr("Одно слово с разными значениями",
                    "Бір сөз, әр түрлі мағына")
            }
        }
}
