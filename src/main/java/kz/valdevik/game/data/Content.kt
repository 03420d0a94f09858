/*
 * Shared game content: the avatar catalogue, the monthly season prizes, math topic hints per
 * difficulty, Wordle-style guess scoring and the quiz builder that sends each QuizKind to a
 * question source.
 */
package kz.valdevik.game.data

import kotlin.random.Random

const val QUIZ_LEN = 10
const val KING_AVATAR = "👑"

/**
 * The first entry is the free default that every new profile owns and wears.
 */
val AVATARS = listOf(
    Avatar("🦊", "Лис", 0, nameKz = "Түлкі"),
    Avatar("🐧", "Пингвин", 100, nameKz = "Пингвин"),
    Avatar("🐼", "Панда", 150, nameKz = "Панда"),
    Avatar("🐸", "Лягушонок", 150, nameKz = "Бақа"),
    Avatar("🐯", "Тигр", 200, nameKz = "Жолбарыс"),
    Avatar("🦉", "Сова", 250, nameKz = "Үкі"),
    Avatar("🐺", "Волк", 300, nameKz = "Қасқыр"),
    Avatar("🦁", "Лев", 400, nameKz = "Арыстан"),
    Avatar("🦄", "Единорог", 60, forGems = true, nameKz = "Жалғызмүйіз"),
    Avatar("🐲", "Дракон", 120, forGems = true, nameKz = "Айдаһар"),
    Avatar("🦅", "Беркут", 150, forGems = true, nameKz = "Бүркіт"),
    Avatar("🐆", "Ирбис", 200, forGems = true, nameKz = "Ірбіс"),
    Avatar(KING_AVATAR, "Царь горы", 0, kingOnly = true, nameKz = "Тау патшасы"),
)

/**
 * Coins paired with gems for places 1 to 3; claimPrize reads entry place−1, so first place gets
 * 1000 coins and 100 gems.
 */
val SEASON_PRIZES = listOf(1000 to 100, 500 to 50, 250 to 25)

fun Difficulty.mathHint(): String = when (this) {
    Difficulty.EASY -> tr("1–3 класс: счёт, таблица умножения, задачи", "1–3 сынып: есептеу, көбейту кестесі, есептер")
    Difficulty.MEDIUM -> tr("4–7 класс: дроби, проценты, уравнения", "4–7 сынып: бөлшектер, пайыздар, теңдеулер")
    Difficulty.HARD -> tr("8–11 класс: корни, логарифмы, производные", "8–11 сынып: түбірлер, логарифмдер, туындылар")
}

/**
 * Two passes: exact matches first, then unmatched answer letters are counted and handed out left
 * to right, so repeated letters are not over-marked. Guess EEL against BEE gives PRESENT, CORRECT,
 * ABSENT. Assumes answer is at least as long as guess.
 */
fun evaluate(guess: String, answer: String): List<LetterState> {
    val n = guess.length
    val res = MutableList(n) { LetterState.ABSENT }
    val counts = linkedMapOf<Char, Int>()
    for (i in 0 until n) {
        if (guess[i] == answer[i]) res[i] = LetterState.CORRECT
        else counts[answer[i]] = (counts[answer[i]] ?: 0) + 1
    }
    for (i in 0 until n) {
        if (res[i] == LetterState.CORRECT) continue
        val c = counts[guess[i]] ?: 0
        if (c > 0) {
            res[i] = LetterState.PRESENT
            counts[guess[i]] = c - 1
        }
    }
    return res
}

// ===================== ВИКТОРИНА =====================
fun buildQuiz(kind: QuizKind, difficulty: Difficulty, r: Random = Random.Default): List<Question> = when (kind) {
    // PDD and GEO share the bank path, keyed by bank name plus difficulty code.
    QuizKind.PDD -> buildBankQuiz("${kind.bank}_${difficulty.code}", Words.quizBank(kind, difficulty), r)
    QuizKind.GEO -> buildBankQuiz("${kind.bank}_${difficulty.code}", Words.quizBank(kind, difficulty), r)
    QuizKind.MATH -> buildMathQuiz(difficulty, r)
}
