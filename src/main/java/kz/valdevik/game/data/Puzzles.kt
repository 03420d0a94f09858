/*
 * Builds and scores the rounds of several puzzle mini-games: anagram words, Sudoku, memory pairs,
 * a tile sequence to repeat, and free-text link cards. Each builder takes a Difficulty and a
 * Random and returns a ready round. Only buildAnagrams also reads and updates shared state: a
 * history of recently shown words, kept per key for as long as the process runs. The scoring
 * helpers turn raw counts into a total from 0 to 10.
 */
package kz.valdevik.game.data

import kotlin.collections.ArrayDeque
import kotlin.random.Random

const val LINK_SECONDS = 120
const val PUZZLE_TOTAL = 10

// Последние показанные слова рассыпухи — отдельно под каждым ключом, чтобы
// между партиями выпадали иные слова.
private val recentWords = HashMap<String, ArrayDeque<String>>()

/**
 * Рассыпуха. Из списка слов (без повторов и без слов из одной повторяющейся буквы)
 * в игру попадает десять в случайном порядке. Недавно показанные под тем же ключом
 * слова идут в последнюю очередь. Буквы каждого слова перемешиваются так, чтобы
 * не совпасть с исходным словом (не более 20 попыток).
 */
fun buildAnagrams(words: List<String>, r: Random, key: String = ""): List<Anagram> {
    // Duplicate words are dropped. Words made of one repeated letter, such as "aaa", are also
    // excluded, because no shuffle of them can differ from the word.
    val pool = words.distinct().filter { it.toSet().size > 1 }
    val recent = recentWords.getOrPut(key) { ArrayDeque() }
    // Сначала — ещё не виданные под этим ключом, потом — недавние. Берём не больше десяти.
    val fresh = pool.filter { it !in recent }.shuffled(r)
    val stale = pool.filter { it in recent }.shuffled(r)
    // If the pool has fewer than ten words, the round simply has fewer, and an empty list yields
    // no anagrams.
    val chosen = (fresh + stale).take(10)
    // Removing a word before appending it moves a re-shown word to the tail, so the deque stays
    // ordered oldest first and holds no duplicates.
    for (w in chosen) { recent.remove(w); recent.addLast(w) }
    // The history is capped at the pool size minus ten, so at least ten unseen words remain for
    // the next round. For example, a pool of 25 keeps 15 entries, and a pool of ten or fewer
    // clears the history entirely.
    while (recent.size > (pool.size - 10).coerceAtLeast(0)) recent.removeFirst()
    return chosen.map { w ->
        var letters = w.toList().shuffled(r)
        var tries = 0
        // The loop allows up to 20 reshuffles after the first one. A two-letter word such as "ab"
        // can still come out unchanged if every try repeats it, and it is then used as is.
        while (letters.joinToString("") == w && tries++ < 20) letters = w.toList().shuffled(r)
        Anagram(w, letters)
    }
}

/** Время на одно слово рассыпухи: Hard даёт 20 секунд, остальные уровни — по 30. */
fun anagramSeconds(d: Difficulty): Int = if (d == Difficulty.HARD) 20 else 30

// ── Судоку ──

/**
 * Судоку нужного размера. Лёгкий — мини-версия 6×6 (поля 2×3); средний и
 * сложный — классика 9×9 (поля 3×3). Сначала случайно заполняем всю сетку,
 * затем удаляем ячейки, только пока решение остаётся единственным: сложность
 * задаёт, сколько клеток снимается — до 18 на лёгком, до 42 на среднем, до 52 на Hard.
 */
fun buildSudoku(d: Difficulty, r: Random): Sudoku {
    // EASY uses a 6x6 grid with 2x3 boxes, and every other level uses 9x9 with 3x3 boxes.
    val (size, rows, cols) = if (d == Difficulty.EASY) Triple(6, 2, 3) else Triple(9, 3, 3)
    val target = when (d) {
        Difficulty.EASY -> 18
        Difficulty.MEDIUM -> 42
        Difficulty.HARD -> 52
    }
    val solver = SudokuSolver(size, rows, cols)
    val full = IntArray(size * size)
    solver.fill(full, r)
    // full keeps the complete grid, while puzzle is an independent copy from which cells are
    // blanked.
    val puzzle = full.copyOf()
    var removed = 0
    // Each cell is tried once in random order. If too few cells can be blanked while count still
    // returns 1, the puzzle ends with fewer blanks than target.
    for (idx in puzzle.indices.shuffled(r)) {
        if (removed >= target) break
        val saved = puzzle[idx]
        puzzle[idx] = 0
        // The solver gets its own copy, so puzzle is left unchanged by it. The blank is kept only
        // when count returns exactly 1; otherwise the digit is restored.
        if (solver.count(puzzle.copyOf(), 2) == 1) removed++ else puzzle[idx] = saved
    }
    return Sudoku(size, rows, cols, full, puzzle)
}

/** Сколько ошибок допускается на сложности. */
fun sudokuMistakes(d: Difficulty): Int = when (d) {
    Difficulty.EASY -> 3
    Difficulty.MEDIUM -> 4
    Difficulty.HARD -> 5
}

/**
 * Итоговый счёт Судоку 0..10. Решённое поле оценивается по ошибкам (10 минус
 * по 2 за ошибку, не ниже 4), нерешённое даёт долю заполненных клеток с
 * потолком 5 — неполное решение ценится ниже завершённого.
 */
fun sudokuScore(solved: Boolean, mistakes: Int, filled: Int, empty: Int): Int =
    if (solved) (10 - mistakes * 2).coerceIn(4, 10)
    else if (empty == 0) 0 else (filled * 5 / empty).coerceIn(0, 5)

// ── Найди пару ──

/** Сколько пар карт в раскладе на каждой сложности. */
fun pairsCount(d: Difficulty): Int = when (d) {
    Difficulty.EASY -> 6
    Difficulty.MEDIUM -> 8
    Difficulty.HARD -> 10
}

/**
 * Темы эмодзи для пар. Эмодзи язык-нейтральны, так что и в русских, и в
 * казахских партиях раскладка одна. В каждой теме 12 эмодзи — больше, чем
 * пар на самой высокой сложности.
 */
private val PAIR_THEMES = listOf(
    listOf("🦊", "🐼", "🐸", "🐯", "🦉", "🐺", "🦁", "🐧", "🐨", "🐰", "🐻", "🦄"),   // Животные
    listOf("🍎", "🍐", "🍊", "🍋", "🍌", "🍉", "🍇", "🍓", "🍒", "🍑", "🥝", "🍍"),   // Фрукты
    listOf("🚗", "🚕", "🚌", "🚑", "🚒", "🚓", "🚜", "🚲", "🛵", "✈️", "🚂", "🚀"),   // Транспорт
    listOf("⚽", "🏀", "🏐", "🎾", "🏓", "🏸", "🥊", "⛸️", "🎿", "🏹", "♟️", "🏆"),   // Спорт
    listOf("🌲", "🌵", "🌻", "🌷", "🍁", "🍄", "🌙", "⭐", "☀️", "⛰️", "🌈", "❄️"), // Природа
    listOf("🍞", "🧀", "🥕", "🌽", "🍅", "🥔", "🍯", "🥛", "🍪", "🍩", "🍕", "🍉"), // Еда
    listOf("🎈", "🎁", "🎨", "🎸", "🎺", "🥁", "📚", "✏️", "🔑", "⏰", "💡", "🧩"), // Уют
)

/** Берёт случайную тему, перемешивает её и получает нужное число пар, каждую карту дважды. */
fun buildPairs(d: Difficulty, r: Random): List<String> {
    // distinct makes every chosen value unique, so each card appears in exactly one pair. Every
    // theme has 12 emoji, which covers the 10 pairs needed on HARD.
    val base = PAIR_THEMES.random(r).distinct().shuffled(r)
        .take(pairsCount(d))
    // Each chosen emoji appears exactly twice, so for example the 8 pairs of MEDIUM give 16
    // shuffled cards.
    return (base + base).shuffled(r)
}

/**
 * Оценка за пары: каждый ход сверх нормы (полтора хода на пару) срезает очко.
 * Уложившись в норму, игрок получает 10, но не меньше 1 при любом числе ходов.
 */
fun pairsScore(pairs: Int, moves: Int): Int =
    (10 - (moves - (pairs + pairs / 2)).coerceAtLeast(0)).coerceIn(1, 10)

// ── Попробуй повторить ──

/** Сколько ячеек в сетке и сколько жизней даёт сложность — это и есть вызов. */
fun sequenceTiles(d: Difficulty): Int = when (d) {
    Difficulty.EASY -> 4
    Difficulty.MEDIUM -> 6
    Difficulty.HARD -> 9
}
fun sequenceLives(d: Difficulty): Int = when (d) {
    Difficulty.EASY -> 1
    Difficulty.MEDIUM -> 2
    Difficulty.HARD -> 3
}

/** Как быстро показывается последовательность, мс на шаг: чем сложнее, тем быстрее. */
fun sequenceSpeed(d: Difficulty): Long = when (d) {
    Difficulty.EASY -> 700L
    Difficulty.MEDIUM -> 520L
    Difficulty.HARD -> 380L
}

/**
 * Строит последовательность из 12 индексов в пределах [sequenceTiles]. Если
 * выпал тот же индекс, что и предыдущий, в половине случаев он сдвигается на
 * следующую ячейку, так что повторы подряд остаются, но реже.
 */
fun buildSequence(d: Difficulty, r: Random): List<Int> {
    val tiles = sequenceTiles(d)
    return buildList {
        repeat(12) {
            var next = r.nextInt(tiles)
            // A repeat is shifted only when there is a previous element and the coin flip comes up
            // true. The shift wraps around, so with 4 tiles a repeated 3 becomes 0, and every
            // value stays between 0 and tiles minus 1.
            if (isNotEmpty() && next == last() && r.nextBoolean()) next = (next + 1) % tiles
            add(next)
        }
    }
}

// ── Связи ──

/** Нормализация ответа/ввода: нижний регистр, ё→е, только буквы и цифры. */
fun normLink(s: String): String =
    s.lowercase().replace('ё', 'е').filter { it.isLetterOrDigit() }

/**
 * Computes Levenshtein distance using a single row: dp[j] holds the cost for the first i
 * characters of a against the first j of b. prev carries the diagonal value from the previous row.
 * For example, "kitten" and "sitting" give 3.
 */
private fun editDistance(a: String, b: String): Int {
    val dp = IntArray(b.length + 1) { it }
    for (i in 1..a.length) {
        var prev = dp[0]; dp[0] = i
        for (j in 1..b.length) {
            val t = dp[j]
            // The three candidates are deletion, insertion and substitution, and substitution
            // costs nothing when the two characters match.
            dp[j] = minOf(dp[j] + 1, dp[j - 1] + 1, prev + if (a[i - 1] == b[j - 1]) 0 else 1)
            prev = t
        }
    }
    return dp[b.length]
}

/**
 * Принимает ли карточка ввод игрока. Сравнивает нормализованный ввод с каждым
 * допустимым ответом; для ответов от 5 букв допускается одна опечатка.
 */
fun linkMatches(input: String, answers: List<String>): Boolean {
    val g = normLink(input)
    // Input that is empty after normalization, such as only spaces or punctuation, never matches.
    if (g.isEmpty()) return false
    return answers.any { a ->
        val ga = normLink(a)
        // Answers shorter than five characters after normalization need an exact match. Longer
        // ones accept one insertion, deletion or substitution, so "londn" matches "london".
        g == ga || (ga.length >= 5 && editDistance(g, ga) <= 1)
    }
}

/**
 * Итоговый счёт «Связей» 0..10: доля набранных очков от максимума
 * (по 2 очка на карту).
 */
fun linkTotal(points: Int, cards: Int): Int =
    if (cards == 0) 0 else (points * 10 / (cards * 2)).coerceIn(0, 10)

/**
 * Очки одной карты: угаданная без подсказок даёт 2, с подсказками — 1,
 * неугаданная — 0.
 */
fun linkCardScore(solved: Boolean, hints: Int): Int =
    if (!solved) 0 else if (hints == 0) 2 else 1
