/*
 * Builds a ten-question multiple-choice math quiz for a chosen difficulty. Three pools of
 * generator lambdas each take a Random and return a Question: numQ gives an integer answer with
 * nearby distractors, and strQ gives a text answer with supplied wrong options. buildMathQuiz
 * walks a shuffled copy of the pool and keeps each question whose text is new. Every random choice
 * draws from the passed Random, so the same seeded generator and difficulty reproduce the same
 * quiz.
 */
package kz.valdevik.game.data

import kotlin.math.abs
import kotlin.random.Random

/**
 * Names for the EASY apple word problem.
 */
private val NAMES = listOf("Айгерим", "Нурлан", "Дана", "Арман", "Аружан", "Тимур")

// Мини-конструкторы: числовая Q с правдоподобными дистракторами.
private fun numQ(text: String, ans: Int, r: Random, allowNegative: Boolean = false): Question {
    // A linked set keeps the answer first and drops duplicate distractors, so its size counts
    // distinct options.
    val set = linkedSetOf(ans)
    val deltas = listOf(1, -1, 2, -2, 10, -10, 3, -3, 5, -5)
    var guard = 0
    // This caps random attempts at 100, because a small non-negative answer such as 0 rejects
    // every negative delta.
    while (set.size < 4 && guard++ < 100) {
        // For |ans| ≥ 200 the delta is scaled by ten half the time, e.g. 350 may get 340 or 450.
        val d = deltas.random(r) * (if (abs(ans) >= 200 && r.nextBoolean()) 10 else 1)
        val v = ans + d
        if (allowNegative || v >= 0) set.add(v)
    }
    var k = 1
    // Fallback values ans+20, ans+40, … keep growing, so the loop always ends even when one
    // collides with an existing option.
    while (set.size < 4) set.add(ans + k++ * 20)
    val opts = set.map { it.toString() }.shuffled(r)
    // The index is always found because ans is in the set.
    return Question(text, opts, opts.indexOf(ans.toString()))
}

private fun strQ(text: String, right: String, r: Random, vararg wrong: String): Question {
    // Wrong options are deduplicated, any equal to right is removed, and the first three in
    // argument order are kept; duplicates can leave fewer than four options.
    val opts = (listOf(right) + wrong.toList().distinct().filter { it != right }.take(3)).shuffled(r)
    return Question(text, opts, opts.indexOf(right))
}

/**
 * Euclid's algorithm, e.g. gcd(12, 18) → gcd(18, 12) → gcd(12, 6) → gcd(6, 0) = 6.
 */
private fun gcd(a: Int, b: Int): Int = if (b == 0) abs(a) else gcd(b, a % b)
private fun frac(n: Int, d: Int): String {
    // Reduces the fraction, e.g. frac(6, 9) = "2/3" and frac(7, 7) = "1".
    val g = gcd(n, d); val nn = n / g; val dd = d / g
    return if (dd == 1) "$nn" else "$nn/$dd"
}

// Цифры числа в верхнем / нижнем индексе.
private fun sup(n: Int): String = n.toString().map { "⁰¹²³⁴⁵⁶⁷⁸⁹"[it - '0'] }.joinToString("")
/**
 * Only digits have glyphs, so n must be non-negative; every caller here passes a positive value.
 */
private fun sub(n: Int): String = n.toString().map { "₀₁₂₃₄₅₆₇₈₉"[it - '0'] }.joinToString("")

// ── EASY ──
private val EASY = listOf<(Random) -> Question>(
    // сложение/вычитание в пределах 100
    { r -> val a = r.nextInt(15, 60); val b = r.nextInt(5, 40); numQ("$a + $b = ?", a + b, r) },
    { r -> val a = r.nextInt(30, 100); val b = r.nextInt(5, a - 5); numQ("$a − $b = ?", a - b, r) },
    // таблица умножения
    { r -> val a = r.nextInt(2, 10); val b = r.nextInt(2, 10); numQ("$a × $b = ?", a * b, r) },
    { r -> val a = r.nextInt(2, 10); val b = r.nextInt(2, 10); numQ("${a * b} : $a = ?", b, r) },
    { r -> val a = r.nextInt(3, 20); val res = r.nextInt(5, 30) + a; numQ("? + $a = $res", res - a, r) },
    // порядок действий
    { r -> val a = r.nextInt(2, 6); val b = r.nextInt(2, 6); val c = r.nextInt(1, 20)
        // Multiplication comes first, e.g. 3 × 4 + 5 = 17.
        numQ("$a × $b + $c = ?", a * b + c, r) },
    // текстовые задачи
    { r -> val n = NAMES.random(r); val a = r.nextInt(8, 20); val b = r.nextInt(2, a - 2)
        // b ≤ a − 3, so at least three apples remain.
        numQ(tr("У $n было $a яблок, $b отдали другу. Сколько осталось?", "$n-да $a алма болды, $b алманы досына берді. Нешеуі қалды?"), a - b, r) },
    { r -> val k = r.nextInt(3, 8); val p = r.nextInt(2, 7)
        numQ(tr("В $k коробках по $p карандашей. Сколько всего карандашей?", "$k қорапта $p-ден қарындаш бар. Барлығы неше қарындаш?"), k * p, r) },
    // периметр
    { r -> val a = r.nextInt(2, 12)
        numQ(tr("Сторона квадрата $a см. Чему равен периметр?", "Шаршының қабырғасы $a см. Периметрі неге тең?"), a * 4, r) },
    // единицы измерения
    { r ->
        val (q, a) = listOf(
            tr("Сколько сантиметров в 1 метре?", "1 метрде неше сантиметр бар?") to 100,
            tr("Сколько минут в 1 часе?", "1 сағатта неше минут бар?") to 60,
            tr("Сколько дней в неделе?", "Аптада неше күн бар?") to 7,
            tr("Сколько месяцев в году?", "Жылда неше ай бар?") to 12,
            tr("Сколько граммов в 1 килограмме?", "1 килограмда неше грамм бар?") to 1000,
            tr("Сколько часов в сутках?", "Тәулікте неше сағат бар?") to 24
        ).random(r); numQ(q, a, r)
    },
    // круглые десятки
    { r -> val a = r.nextInt(2, 9) * 10; val b = r.nextInt(1, 9) * 10; numQ("$a + $b = ?", a + b, r) },
    // половина
    { r -> val a = r.nextInt(1, 10) * 2
        // a is even, from 2 to 18, so the half is an integer.
        numQ(tr("Половина от $a?", "$a санының жартысы?"), a / 2, r) }
)

// ── MEDIUM ──
private val MEDIUM = listOf<(Random) -> Question>(
    // умножение/деление
    { r -> val a = r.nextInt(12, 99); val b = r.nextInt(3, 9); numQ("$a × $b = ?", a * b, r) },
    { r -> val b = r.nextInt(3, 9); val res = r.nextInt(21, 120); numQ("${res * b} : $b = ?", res, r) },
    // порядок действий
    { r -> val a = r.nextInt(2, 20); val b = r.nextInt(2, 9); val c = r.nextInt(2, 9)
        // a + b × c, e.g. 5 + 3 × 4 = 17, not 32.
        numQ("$a + $b × $c = ?", a + b * c, r) },
    { r -> val a = r.nextInt(2, 12); val b = r.nextInt(2, 12); val c = r.nextInt(2, 6)
        numQ("($a + $b) × $c = ?", (a + b) * c, r) },
    // ── отрицательные числа ──
    { r -> val a = r.nextInt(-20, -1); val b = r.nextInt(2, 30)
        // a is from −20 to −2 and is shown with a typographic minus; allowNegative lets
        // distractors go below zero, e.g. −7 + 3 = −4.
        numQ("−${-a} + $b = ?", a + b, r, true) },
    { r -> val a = r.nextInt(2, 10); val b = r.nextInt(2, 10)
        numQ("−$a × $b = ?", -a * b, r, true) },
    { r -> val x = r.nextInt(2, 15); val a = r.nextInt(2, 9); val b = r.nextInt(1, 20); val c = a * x + b
        // c is built from x, so x is an integer, e.g. a=3, x=5, b=2 gives "3x + 2 = 17".
        numQ(tr("${a}x + $b = $c. Найди x", "${a}x + $b = $c. x-ті тап"), x, r) },
    // проценты
    { r -> val p = listOf(10, 20, 25, 50, 75).random(r); val n = r.nextInt(2, 20) * 20
        // n is a multiple of 20, so every listed percent gives an integer, e.g. 25% of 60 = 15.
        numQ(tr("$p% от $n = ?", "$n санының $p%-ы = ?"), n * p / 100, r) },
    // ── обыкновенные дроби ──
    { r -> val d = listOf(3, 4, 5, 6, 8).random(r); val nm = (1 until d).filter { gcd(it, d) == 1 }.random(r)
        // nm is coprime to d, so nm/d is irreducible, and total = d·k makes the answer nm·k an
        // integer, e.g. 3/4 of 20 = 15.
        val k = r.nextInt(2, 10); val total = d * k
        numQ(tr("$nm/$d от $total = ?", "$total санының $nm/$d бөлігі = ?"), nm * k, r) },
    { r -> val d = listOf(5, 7, 9, 11).random(r)
        // b < d − a keeps a + b < d, so the sum is a proper fraction.
        val a = r.nextInt(1, d - 2); val b = r.nextInt(1, d - a)
        // The correct answer is reduced, e.g. 2/9 + 1/9 = "1/3".
        strQ("$a/$d + $b/$d = ?", frac(a + b, d), r,
            frac(a + b, 2 * d), "${a + b + 1}/$d", "${a + b}/${d + 1}", frac(a * b, d)) },
    // ── десятичные дроби ──
    { r -> val a = r.nextInt(2, 9); val b = r.nextInt(2, 9)
        // Uses a decimal comma, and .5 + .25 always ends in ,75, e.g. 3,5 + 4,25 = 7,75.
        strQ("$a,5 + $b,25 = ?", "${a + b},75", r,
            "${a + b},30", "${a + b + 1},75", "${a + b},7", "${a + b + 1},25") },
    // ── степени ──
    { r -> val base = listOf(2, 3, 5).random(r)
        val e = if (base == 2) r.nextInt(4, 9) else r.nextInt(2, 5)
        // The power goes through double and back; values are at most 625, and answers of 200 or
        // more can get scaled distractors.
        numQ("$base${sup(e)} = ?", Math.pow(base.toDouble(), e.toDouble()).toInt(), r) },
    // ── площадь прямоугольника ──
    { r -> val a = r.nextInt(3, 15); val b = r.nextInt(3, 15)
        numQ(tr("Площадь прямоугольника $a см × $b см?", "Ұзындығы $a см, ені $b см тіктөртбұрыштың ауданы?"), a * b, r) },
    // ── НОД ──
    { r -> val d = r.nextInt(2, 9); val p = r.nextInt(2, 6) * d; val q = d * r.nextInt(2, 6)
        // p and q are both multiples of d, but the answer can exceed d, e.g. d=3, p=12, q=6 gives
        // 6.
        numQ(tr("НОД($p; $q) = ?", "ЕҮОБ($p; $q) = ?"), gcd(p, q), r) },
    // ── среднее арифметическое ──
    { r -> val m = r.nextInt(5, 40); val s = r.nextInt(1, 5)
        // The three numbers sum to 3m, so the mean is exactly m, e.g. m=10, s=2 gives 8, 13, 9.
        val nums = listOf(m - s, m + s + 1, m - 1)
        numQ(tr("Среднее арифметическое чисел ${nums.joinToString(", ")}?", "${nums.joinToString(", ")} сандарының арифметикалық ортасы?"), m, r) },
    // скорость × время
    { r -> val v = r.nextInt(4, 16) * 5; val t = r.nextInt(2, 6)
        numQ(tr("Автобус едет $v км/ч. Сколько км он проедет за $t ч?", "Автобус сағатына $v км жүреді. $t сағатта неше км жүреді?"), v * t, r) }
)

// ── HARD ──
private val HARD = listOf<(Random) -> Question>(
    { r -> val m = r.nextInt(4, 26); numQ("√${m * m} = ?", m, r) },
    // целые корни через разложение x² + px + q = (x−m)(x−k)
    { r ->
        var m = r.nextInt(-6, 7); var k = r.nextInt(-6, 7); if (k == m) k++
        val p = -(m + k); val q = m * k
        // p = −(m+k). A zero coefficient drops the term, e.g. roots 2 and −3 give "x² + 1x − 6".
        val pt = if (p < 0) " − ${-p}x" else if (p > 0) " + ${p}x" else ""
        val qt = if (q < 0) " − ${-q}" else if (q > 0) " + $q" else ""
        // The answer lists the roots in ascending order. When the roots are opposites, the
        // negated-roots option equals the answer and strQ drops it.
        strQ(tr("Корни уравнения x²$pt$qt = 0", "x²$pt$qt = 0 теңдеуінің түбірлері"),
            "${minOf(m, k)}; ${maxOf(m, k)}", r,
            "${-maxOf(m, k)}; ${-minOf(m, k)}", "${minOf(m, k) - 1}; ${maxOf(m, k) + 1}",
            "${minOf(m, k) + 1}; ${maxOf(m, k) + 1}", "${minOf(m, k)}; ${maxOf(m, k) + 2}")
    },
    // системы уравнений (x−y=d, x+y=s)
    { r -> val x = r.nextInt(2, 12); val y = r.nextInt(1, x); val s = x + y; val d = x - y
        // x > y ≥ 1 keeps d positive, e.g. x=7, y=3 gives s=10, d=4.
        numQ(tr("x + y = $s, x − y = $d. Найди x", "x + y = $s, x − y = $d. x-ті тап"), x, r) },
    // логарифмы
    { r -> val base = listOf(2, 3, 10).random(r)
        // Exponent ranges per base reach at most 1024, 243 and 100000.
        val e = when (base) { 2 -> r.nextInt(3, 11); 3 -> r.nextInt(2, 6); else -> r.nextInt(1, 6) }
        val ptxt = Math.pow(base.toDouble(), e.toDouble()).toInt()
        // Base 10 is written "lg" and other bases get a subscript, e.g. "log₂ 32" has answer 5.
        val head = if (base == 10) "lg " else "log${sub(base)} "
        numQ("$head$ptxt = ?", e, r) },
    // тригонометрия
    { r ->
        val (q, a) = listOf("sin 30°" to "1/2", "cos 60°" to "1/2", "sin 90°" to "1",
            "cos 0°" to "1", "tg 45°" to "1", "cos 90°" to "0",
            "sin 0°" to "0", "sin 60°" to "√3/2", "cos 30°" to "√3/2",
            "tg 60°" to "√3", "sin 45°" to "√2/2").random(r)
        // Every value appears as a wrong option. strQ removes the right one and takes the first
        // three left in this order, e.g. answer "1" gets 1/2, √3/2, √2/2.
        strQ("$q = ?", a, r, "1/2", "√3/2", "√2/2", "1", "0", "√3")
    },
    // степень и производная
    { r -> val n = r.nextInt(2, 6); val x = r.nextInt(1, 4)
        // f′(x) = n·x^(n−1), e.g. n=3, x=2 gives 12.
        numQ(tr("f(x) = x${sup(n)}. Найди f′($x)", "f(x) = x${sup(n)}. f′($x) тап"), n * (Math.pow(x.toDouble(), (n - 1).toDouble()).toInt()), r) },
    // прогрессии
    { r -> val a1 = r.nextInt(1, 10); val d = r.nextInt(2, 8); val k = r.nextInt(5, 12)
        // a_k = a₁ + (k−1)d, e.g. a₁=2, d=3, k=6 gives 17.
        numQ(tr("Ариф. прогрессия: a₁ = $a1, d = $d. Найди a${sub(k)}", "Ариф. прогрессия: a₁ = $a1, d = $d. a${sub(k)} тап"), a1 + (k - 1) * d, r) },
    { r -> val b1 = r.nextInt(1, 5); val q = r.nextInt(2, 4); val k = r.nextInt(3, 6)
        // b_k = b₁·q^(k−1), e.g. b₁=2, q=3, k=4 gives 54.
        numQ(tr("Геом. прогрессия: b₁ = $b1, q = $q. Найди b${sub(k)}", "Геом. прогрессия: b₁ = $b1, q = $q. b${sub(k)} тап"), b1 * (Math.pow(q.toDouble(), (k - 1).toDouble()).toInt()), r) },
    // Пифагоровы тройки
    { r -> val (a, b, c) = listOf(Triple(3, 4, 5), Triple(6, 8, 10), Triple(5, 12, 13),
        Triple(8, 15, 17), Triple(9, 12, 15), Triple(7, 24, 25)).random(r)
        numQ(tr("Катеты $a и $b. Найди гипотенузу", "Катеттері $a және $b. Гипотенузаны тап"), c, r) },
    // интегралы
    { r -> val n = r.nextInt(1, 7); val sup = "⁰¹²³⁴⁵⁶⁷⁸⁹"[n]
        // The integral of 2x from 0 to n is n². The local sup shadows the function, and n ≤ 6
        // keeps it to one glyph.
        numQ("∫₀" + sup + " 2x dx = ?", n * n, r) },
    // комбинаторика
    { r -> val n = r.nextInt(3, 7)
        // Factorial by fold from 1, up to 6! = 720.
        numQ("$n! = ?", (2..n).fold(1) { acc, i -> acc * i }, r) },
    { r -> val n = r.nextInt(4, 9)
        // Pairs from n: n(n−1)/2, e.g. 6 gives 15.
        numQ(tr("Сколькими способами выбрать 2 из $n?", "$n нәрседен 2-ні неше тәсілмен таңдауға болады?"), n * (n - 1) / 2, r) },
    // дискриминант
    { r -> val b = r.nextInt(-8, 9); val c = r.nextInt(-10, 10); val a = r.nextInt(1, 4)
        val disc = b * b - 4 * a * c
        // The discriminant can be negative, so allowNegative is set. The replacements turn "1x² +
        // -3x + -4" into "x² − 3x − 4".
        numQ(tr("Дискриминант ${a}x² + ${b}x + $c = 0", "${a}x² + ${b}x + $c = 0 дискриминанты")
            .replace("+ -", "− ").replace("1x²", "x²"), disc, r, true)
    },
    // степени a^n
    { r -> val m = r.nextInt(2, 6); val n = r.nextInt(2, 6)
        // When m = n = 2, the product option equals the right answer and is dropped, leaving three
        // options.
        strQ("a${sup(m)} · a${sup(n)} = ?", "a${sup(m + n)}", r,
            "a${sup(m * n)}", "a${sup(kotlin.math.abs(m - n) + 1)}", "2a${sup(m + n)}")
    }
)

/** 10 уникальных вопросов нужного уровня. */
fun buildMathQuiz(d: Difficulty, r: Random): List<Question> {
    // Picks the generator pool for the difficulty.
    val pool = when (d) {
        Difficulty.EASY -> EASY
        Difficulty.MEDIUM -> MEDIUM
        Difficulty.HARD -> HARD
    }
    val out = mutableListOf<Question>()
    val seen = mutableSetOf<String>()
    var guard = 0
    // A shuffled bag calls each generator once before any repeats.
    var bag = pool.shuffled(r)
    var pos = 0
    // This stops after 200 generator calls, so a pool that keeps repeating texts can return fewer
    // than ten questions.
    while (out.size < 10 && guard++ < 200) {
        if (pos == bag.size) { bag = pool.shuffled(r); pos = 0 }
        val q = bag[pos++](r)
        // seen.add is false for a repeated text, so uniqueness is by text alone.
        if (seen.add(q.text) && q.correct >= 0) out.add(q)
    }
    return out
}
