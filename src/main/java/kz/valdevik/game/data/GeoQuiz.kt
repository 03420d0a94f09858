/*
 * Parses a pipe-separated bank into bilingual GeoItems and builds ten-question quizzes from a
 * bank. Recently asked questions are remembered per key in a shared map, so repeats come last. It
 * also gives localized difficulty hints for geography and road-rules quizzes.
 */
package kz.valdevik.game.data

import kotlin.random.Random

/**
 * Maps each quiz key to the Russian question texts it has asked, oldest first, for as long as the
 * process lives.
 */
private val recent = HashMap<String, ArrayDeque<String>>()

fun Difficulty.geoHint() = when (this) {
    Difficulty.EASY   -> tr("1–4 класс: стороны света, планеты, природа",
                            "1–4 сынып: көкжиек тараптары, ғаламшарлар, табиғат")
    Difficulty.MEDIUM -> tr("5–7 класс: карта, оболочки Земли, материки",
                            "5–7 сынып: карта, Жер қабықтары, құрлықтар")
    Difficulty.HARD   -> tr("8–11 класс: Казахстан, население, хозяйство",
                            "8–11 сынып: Қазақстан, халық, шаруашылық")
}

/**
 * "A ~ B" gives BiText("A", "B"). A field with no tilde, such as "A", reuses that text for both.
 * Parts after the second are ignored.
 */
private fun bi(field: String): BiText {
    val parts = field.split("~").map { it.trim() }
    return BiText(parts[0], if (1 < parts.size) parts[1] else parts[0])
}

fun parseGeo(text: String): List<GeoItem> = text.lineSequence()
    .map { it.trim() }
    .filter { it.isNotEmpty() && !it.startsWith("#") }
    .mapNotNull { line ->
        val p = line.split("|").map { it.trim() }
        // A line needs a question, a right answer and at least two wrong answers. Shorter lines
        // are dropped without an error.
        if (p.size < 4) null
        else GeoItem(bi(p[0]), bi(p[1]), p.drop(2).map { bi(it) })
    }.toList()

fun Difficulty.pddHint() = when (this) {
    Difficulty.EASY   -> tr("1–4 класс: светофор, переход, тротуар",
                            "1–4 сынып: бағдаршам, өткел, тротуар")
    Difficulty.MEDIUM -> tr("5–9 класс: знаки, велосипедист, пассажир",
                            "5–9 сынып: белгілер, велосипедші, жолаушы")
    Difficulty.HARD   -> tr("ПДД РК: вопросы для водителей",
                            "ҚР ЖҚЕ: жүргізушіге арналған сұрақтар")
}

// Unseen questions come first; recently asked ones follow, oldest first.
fun buildBankQuiz(key: String, bank: List<GeoItem>, r: Random): List<Question> {
    val seen = recent.getOrPut(key) { ArrayDeque() }
    val shuffled = bank.filter { it.question.ru !in seen }.shuffled(r)
    val old = bank.filter { it.question.ru in seen }.sortedBy { seen.indexOf(it.question.ru) }
    val pick = (shuffled + old).take(10)
    pick.forEach { item -> seen.remove(item.question.ru); seen.addLast(item.question.ru) }
    // The history keeps at most bank.size minus 10 entries, so the next call still finds 10 unseen
    // questions. For example, a bank of 25 keeps 15, and a bank of 8 keeps none.
    val keep = (bank.size - 10).coerceAtLeast(0)
    while (seen.size > keep) seen.removeFirst()
    return pick.map { item ->
        val opt = (listOf(item.right.text) + item.wrong.map { it.text }).distinct().shuffled(r)
        Question(item.question.text, opt, opt.indexOf(item.right.text))
    }
}
