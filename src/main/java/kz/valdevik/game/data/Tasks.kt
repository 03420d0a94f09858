/*
 * Defines the daily-task catalogue with rewards and progress counters, and picks a repeatable set
 * of tasks for each calendar day. tasksFor is the entry point: it fills a shared cache one day at
 * a time, and pickDay chooses each day's tasks using a generator seeded by the epoch day. Ids
 * picked on the two previous days are avoided when possible. Because each day reads the two days
 * before it from the cache, days from the anchor on are built in ascending order.
 */
package kz.valdevik.game.data

import java.time.LocalDate
import kotlin.random.Random

const val CHEST_ID = "chest"
const val CHEST_COINS = 50
const val CHEST_GEMS = 3

/**
 * Arguments pass positionally into TaskDef in the same order, so reordering parameters here
 * silently swaps fields; gems defaults to 0.
 */
private fun t(id: String, tier: TaskTier, group: String, title: Pair<String, String>, counter: String,
              goal: Int, coins: Int, gems: Int = 0) =
    TaskDef(id, tier, group, title, counter, goal, coins, gems)

/**
 * Tier LOGIN matches no tier pickDay draws from, so this task only enters a day by being placed
 * first in every day's list.
 */
val LOGIN_TASK = t("login", TaskTier.LOGIN, "login", "Загляни в игру сегодня" to "Бүгін ойынға кір",
    "login", 1, 20)

/**
 * group keeps one day's EASY, MEDIUM and HARD picks on different games, while counter names the
 * progress key. Several tasks share a key at different goals, e.g. wordleWin at 1, 2 and 3.
 */
val TASK_POOL = listOf(
    LOGIN_TASK,
    // EASY
    t("wordle", TaskTier.EASY, "wordle", "Угадай слово в Вордли" to "Вордлиде сөз тап", "wordleWin", 1, 40),
    t("play3", TaskTier.EASY, "any", "Сыграй 3 любые игры" to "Кез келген 3 ойын ойна", "games", 3, 30),
    t("quiz", TaskTier.EASY, "quiz", "Пройди любой квиз" to "Кез келген квизден өт", "quizPlayed", 1, 25),
    t("math", TaskTier.EASY, "quiz", "Пройди квиз по математике" to "Математика квизінен өт", "mathPlayed", 1, 30),
    t("geo", TaskTier.EASY, "quiz", "Пройди квиз по географии" to "География квизінен өт", "geoPlayed", 1, 30),
    t("pdd", TaskTier.EASY, "quiz", "Пройди квиз по ПДД" to "Жол ережесі квизінен өт", "pddPlayed", 1, 30),
    t("anagram", TaskTier.EASY, "anagram", "Сыграй в Анаграммы" to "Анаграммалар ойна", "anagramPlayed", 1, 30),
    t("sudoku", TaskTier.EASY, "sudoku", "Сыграй в Судоку" to "Судоку ойна", "sudokuPlayed", 1, 30),
    t("pairs", TaskTier.EASY, "pairs", "Сыграй в Пары" to "Жұптар ойна", "pairsPlayed", 1, 30),
    t("sequence", TaskTier.EASY, "sequence", "Сыграй в «Запомни порядок»" to "«Ретін есте сақта» ойна", "sequencePlayed", 1, 30),
    t("link", TaskTier.EASY, "link", "Сыграй в Связь" to "Байланыс ойна", "linkPlayed", 1, 30),
    t("seabot", TaskTier.EASY, "sea", "Сыграй в морской бой с компьютером" to "Компьютермен теңіз шайқасын ойна", "seaBotPlayed", 1, 30),
    // MEDIUM
    t("wordle2", TaskTier.MEDIUM, "wordle", "Угадай 2 слова в Вордли" to "Вордлиде 2 сөз тап", "wordleWin", 2, 70),
    t("play5", TaskTier.MEDIUM, "any", "Сыграй 5 любых игр" to "Кез келген 5 ойын ойна", "games", 5, 60),
    t("quizGood", TaskTier.MEDIUM, "quiz", "Ответь верно на 7 из 10 в любом квизе" to "Кез келген квизде 10 сұрақтың 7-еуіне дұрыс жауап бер", "quizGood", 1, 60),
    t("foreign", TaskTier.MEDIUM, "wordle", "Угадай слово в Вордли KZ, награда двойная" to "Вордли-де орысша сөз тап, сыйлық екі есе", "foreignWin", 1, 60, gems = 2),
    t("english", TaskTier.MEDIUM, "wordle", "Угадай слово в Wordle EN" to "Wordle EN-де сөз тап", "enWin", 1, 60, gems = 1),
    t("anagramGood", TaskTier.MEDIUM, "anagram", "Набери 7 из 10 в Анаграммах" to "Анаграммаларда 10-нан 7 жина", "anagramGood", 1, 60),
    t("sudokuGood", TaskTier.MEDIUM, "sudoku", "Реши судоку, ошибившись не больше одного раза" to "Судокуды бір реттен артық қателеспей шеш", "sudokuGood", 1, 70, gems = 1),
    t("pairsGood", TaskTier.MEDIUM, "pairs", "Набери 7 из 10 в Парах" to "Жұптарда 10-нан 7 жина", "pairsGood", 1, 60),
    t("sequenceGood", TaskTier.MEDIUM, "sequence", "Набери 7 из 10 в «Запомни порядок»" to "«Ретін есте сақта» ойынында 10-нан 7 жина", "sequenceGood", 1, 60),
    t("linkGood", TaskTier.MEDIUM, "link", "Набери 7 из 10 в Связи" to "Байланыста 10-нан 7 жина", "linkGood", 1, 70, gems = 1),
    t("quiz2", TaskTier.MEDIUM, "quiz", "Пройди 2 любых квиза" to "Кез келген 2 квизден өт", "quizPlayed", 2, 50),
    // HARD
    t("fast", TaskTier.HARD, "wordle", "Угадай слово за 3 попытки или быстрее" to "Сөзді 3 әрекетте не одан да тез тап", "wordleFast", 1, 100, gems = 3),
    t("wordle3", TaskTier.HARD, "wordle", "Угадай 3 слова в Вордли" to "Вордлиде 3 сөз тап", "wordleWin", 3, 120, gems = 2),
    t("wordleHard", TaskTier.HARD, "wordle", "Угадай слово на трудном уровне" to "Қиын деңгейде сөз тап", "wordleHardWin", 1, 110, gems = 3),
    t("quizPerfect", TaskTier.HARD, "quiz", "Ответь верно на все 10 вопросов квиза" to "Квиздің 10 сұрағының бәріне дұрыс жауап бер", "quizPerfect", 1, 120, gems = 3),
    t("quizHard", TaskTier.HARD, "quiz", "Набери 7 из 10 в квизе на трудном уровне" to "Қиын деңгейдегі квизде 10-нан 7 жина", "quizHardGood", 1, 110, gems = 2),
    t("anagramPerfect", TaskTier.HARD, "anagram", "Набери 10 из 10 в Анаграммах" to "Анаграммаларда 10-нан 10 жина", "anagramPerfect", 1, 110, gems = 3),
    t("sudokuPerfect", TaskTier.HARD, "sudoku", "Реши судоку без единой ошибки" to "Судокуды бірде-бір қатесіз шеш", "sudokuPerfect", 1, 120, gems = 3),
    t("pairsPerfect", TaskTier.HARD, "pairs", "Собери Пары на 10 из 10" to "Жұптарда 10-нан 10 жина", "pairsPerfect", 1, 100, gems = 3),
    t("sequencePerfect", TaskTier.HARD, "sequence", "Набери 10 из 10 в «Запомни порядок»" to "«Ретін есте сақта» ойынында 10-нан 10 жина", "sequencePerfect", 1, 110, gems = 3),
    t("linkPerfect", TaskTier.HARD, "link", "Отгадай в Связи все карточки без подсказок" to "Байланыста барлық карточканы көмексіз тап", "linkPerfect", 1, 120, gems = 3),
    t("seaBotWin", TaskTier.HARD, "sea", "Победи компьютер в морском бою" to "Теңіз шайқасында компьютерді жең", "seaBotWin", 1, 100, gems = 2),
    t("seaBotHard", TaskTier.HARD, "sea", "Победи компьютер в морском бою на трудном уровне" to "Теңіз шайқасында компьютерді қиын деңгейде жең", "seaBotHardWin", 1, 150, gems = 4),
    // BONUS
    t("room", TaskTier.BONUS, "room", "Сыграй с другом в квиз-баттл или Вордли-дуэль" to "Досыңмен квиз-баттл не Вордли-дуэль ойна", "roomPlayed", 1, 50),
    t("roomWin", TaskTier.BONUS, "room", "Выиграй квиз-баттл или Вордли-дуэль" to "Квиз-баттлды не Вордли-дуэльді ұт", "roomWin", 1, 80, gems = 2),
    t("seaOnline", TaskTier.BONUS, "sea", "Сыграй в морской бой с живым соперником" to "Тірі қарсыласпен теңіз шайқасын ойна", "seaOnlinePlayed", 1, 60),
    t("seaOnlineWin", TaskTier.BONUS, "sea", "Победи живого соперника в морском бою" to "Тірі қарсыласты теңіз шайқасында жең", "seaOnlineWin", 1, 100, gems = 2),
)

/** Все counter-ключи, по которым считается прогресс. */
val COUNTERS = TASK_POOL.map { it.counter }.distinct()

/**
 * Keyed by epoch day. Entries are read and written only inside tasksFor's synchronized block.
 */
private val cache = HashMap<Long, DayTasks>()
/**
 * History starts here: days before it never supply or receive recently used ids.
 */
private val TASKS_ANCHOR: LocalDate = LocalDate.of(2026, 11, 1)

fun tasksFor(day: LocalDate): DayTasks = synchronized(cache) {
    cache[day.toEpochDay()]?.let { return it }
    val anchorEpoch = TASKS_ANCHOR.toEpochDay()
    // Only keys earlier than the requested day count. With an empty cache this falls back to the
    // day before the anchor, so building starts at the anchor.
    val maxCached = cache.keys.filter { it < day.toEpochDay() }.maxOrNull() ?: (anchorEpoch - 1)
    // Example with anchor epoch A and an empty cache: requesting A+2 gives start = min(max(A, A),
    // A+2) = A, so A, A+1 and A+2 are built in turn. Requesting A-5 gives start = A-5, so only
    // that day is built.
    val start = minOf(maxOf(anchorEpoch, maxCached + 1), day.toEpochDay())
    for (d in start..day.toEpochDay()) {
        if (cache.containsKey(d)) continue
        // Задачи двух предыдущих дней не повторяются.
        // Only days from the anchor count, so no day depends on which earlier days are cached.
        val recent = listOf(d - 1, d - 2).filter { it >= anchorEpoch }.mapNotNull { cache[it] }
            .flatMap { it.all }.map { it.id }.toSet()
        // Runs in ascending order, so days d-1 and d-2 are already cached when d is picked.
        cache[d] = pickDay(d, recent)
    }
    // The loop always reaches the requested day, so getValue finds it.
    return cache.getValue(day.toEpochDay())
}

private fun pickDay(epochDay: Long, recent: Set<String>): DayTasks {
    // A day's tasks depend only on this seed and the recent set, so the same day yields the same
    // tasks on every call.
    val rnd = Random(epochDay * 1000003L + 77)
    val usedGroups = mutableSetOf<String>()
    // Three preferences, in order: not recent and a new group; then any new group; then the first
    // shuffled task. Every pick records its group, so later tiers avoid it.
    fun take(tier: TaskTier): TaskDef {
        // Each shuffle consumes generator state. Adding a call or changing the call order changes
        // all later picks for that day.
        val pool = TASK_POOL.filter { it.tier == tier }.shuffled(rnd)
        val pick = pool.firstOrNull { it.id !in recent && it.group !in usedGroups }
            ?: pool.firstOrNull { it.group !in usedGroups }
            ?: pool.first()
        usedGroups.add(pick.group)
        return pick
    }
    // HARD claims a group first, then MEDIUM, then the two EASY tasks. The second EASY task must
    // differ in group from the first.
    val hard = take(TaskTier.HARD)
    val medium = take(TaskTier.MEDIUM)
    val easy1 = take(TaskTier.EASY)
    val easy2 = take(TaskTier.EASY)
    // BONUS ignores usedGroups and only avoids recent ids. It can share a group with an earlier
    // pick, for example sea.
    val bonusTasks = TASK_POOL.filter { it.tier == TaskTier.BONUS }.shuffled(rnd)
    val bonus = bonusTasks.firstOrNull { it.id !in recent } ?: bonusTasks.first()
    // The login task always comes first, followed by the two EASY tasks, the MEDIUM task and the
    // HARD task. The bonus task is kept separate.
    return DayTasks(listOf(LOGIN_TASK, easy1, easy2, medium, hard), bonus)
}
