/*
 * Builds the bilingual how-to-play step lists for each game mode. Every public function hands
 * pairs of sentences to the private steps helper, which passes each pair's two halves to tr and
 * returns the results as a new list in argument order. The functions keep no state and can be
 * called in any order. Quiz and puzzle texts are chosen by a when over the kind, while Wordle, sea
 * battle, quiz battle and Wordle duel each return one fixed list.
 */
package kz.valdevik.game.data

// Инструкции "как играть" на двух языках.

private fun steps(vararg p: Pair<String, String>) = p.map { tr(it.first, it.second) }

/**
 * Each `a to b` builds a Pair whose first element is the Russian sentence and whose second is the
 * Kazakh one, and steps hands them to tr in that order, so every pair in this file must keep
 * Russian on the left. The counts in the text, 5 letters and 6 attempts, are plain literals and
 * are not read from any game setting.
 */
fun howToWordle(): List<String> = steps(
    "Загадано слово из 5 букв. У тебя 6 попыток." to
        "5 әріптен тұратын сөз жасырылған. Сенде 6 әрекет бар.",
    "Напиши любое слово из 5 букв и нажми «Ввод»." to
        "Кез келген 5 әріпті сөзді жазып, «OK» батырмасын бас.",
    "Бирюзовая буква стоит на своём месте. Жёлтая есть в слове, но в другом месте. Серой в слове нет." to
        "Көгілдір әріп өз орнында тұр. Сары әріп сөзде бар, бірақ басқа орында. Сұр әріп сөзде жоқ.",
    "Смотри на цвета и подбирай следующее слово, пока не угадаешь." to
        "Түстерге қарап келесі сөзді таңда, сөзді тапқанша жалғастыр."
)

/**
 * The when is the function's value and has no else branch, so adding a QuizKind entry stops
 * compilation until that entry gets its own branch here.
 */
fun howToQuiz(kind: QuizKind): List<String> = when (kind) {
    // Only the first sentence, which names the topic, differs between the PDD, GEO and MATH
    // branches. The other four steps are word for word the same in all three, so a change to the
    // question count, the 30-second timer or the 7-of-10 reward text must be repeated in each
    // branch.
    QuizKind.PDD -> steps(
        "Вопросы о правилах дорожного движения: знаки, светофор, кто едет первым." to
            "Жол жүру ережесі туралы сұрақтар: белгілер, бағдаршам, кім бірінші жүреді.",
        "Будет 10 вопросов, у каждого 4 ответа. Выбери один." to
            "10 сұрақ болады, әрқайсысында 4 жауап. Біреуін таңда.",
        "На вопрос 30 секунд. Не успел — ответ не засчитают." to
            "Әр сұраққа 30 секунд. Үлгермесең, жауап есептелмейді.",
        "Правильный ответ подсветится, неверный станет красным." to
            "Дұрыс жауап белгіленеді, қатесі қызыл болады.",
        "7 верных из 10 — хороший результат, за него дают кристаллы." to
            "10 сұрақтың 7-еуі дұрыс болса — жақсы нәтиже, кристалл беріледі."
    )
    QuizKind.GEO -> steps(
        "Вопросы о странах, столицах, реках и горах." to
            "Елдер, астаналар, өзендер мен таулар туралы сұрақтар.",
        "Будет 10 вопросов, у каждого 4 ответа. Выбери один." to
            "10 сұрақ болады, әрқайсысында 4 жауап. Біреуін таңда.",
        "На вопрос 30 секунд. Не успел — ответ не засчитают." to
            "Әр сұраққа 30 секунд. Үлгермесең, жауап есептелмейді.",
        "Правильный ответ подсветится, неверный станет красным." to
            "Дұрыс жауап белгіленеді, қатесі қызыл болады.",
        "7 верных из 10 — хороший результат, за него дают кристаллы." to
            "10 сұрақтың 7-еуі дұрыс болса — жақсы нәтиже, кристалл беріледі."
    )
    QuizKind.MATH -> steps(
        "Примеры и задачи по школьной программе." to
            "Мектеп бағдарламасы бойынша мысалдар мен есептер.",
        "Будет 10 вопросов, у каждого 4 ответа. Выбери один." to
            "10 сұрақ болады, әрқайсысында 4 жауап. Біреуін таңда.",
        "На вопрос 30 секунд. Не успел — ответ не засчитают." to
            "Әр сұраққа 30 секунд. Үлгермесең, жауап есептелмейді.",
        "Правильный ответ подсветится, неверный станет красным." to
            "Дұрыс жауап белгіленеді, қатесі қызыл болады.",
        "7 верных из 10 — хороший результат, за него дают кристаллы." to
            "10 сұрақтың 7-еуі дұрыс болса — жақсы нәтиже, кристалл беріледі."
    )
}

/**
 * The sample cell б5 is written the same way in both languages. The rule about shooting again
 * after a hit is only stated here and is not enforced by this code.
 */
fun howToSea(): List<String> = steps(
    "У тебя и у соперника по 10 кораблей на поле 10×10." to
        "Сенің де, қарсыласыңның да 10×10 алаңда 10 кемесі бар.",
    "Корабли ставятся сами. Нажми «Перемешать», если хочешь по-другому." to
        "Кемелер өздігінен қойылады. Басқаша қалағың келсе, «Араластыру» батырмасын бас.",
    "По очереди стреляйте по клеткам поля соперника, например б5." to
        "Кезекпен қарсыластың алаңындағы ұяшықтарға атыңдар, мысалы б5.",
    "Попал — стреляешь ещё раз. Промахнулся — ходит соперник." to
        "Тигізсең — тағы атасың. Тигізбесең — қарсылас жүреді.",
    "Кто первым потопит все корабли соперника, тот победил." to
        "Қарсыластың барлық кемесін бірінші батырған жеңеді."
)

/**
 * Declared as an extension on PuzzleKind, so callers write kind.howTo(). Like howToQuiz, its when
 * has no else, so every new PuzzleKind entry needs a branch.
 */
fun PuzzleKind.howTo(): List<String> = when (this) {
    // The timer step gives two values, 30 seconds normally and 20 on the hard level. Crystals are
    // promised only for a perfect 10 of 10.
    PuzzleKind.ANAGRAM -> steps(
        "Буквы слова перемешаны. Собери из них слово." to
            "Сөздің әріптері араласып кеткен. Олардан сөз құра.",
        "Нажимай буквы по порядку. Ошибся — нажми на букву в ответе, она вернётся." to
            "Әріптерді ретімен бас. Қателессең, жауаптағы әріпті бас, ол орнына қайтады.",
        "На слово 30 секунд, на трудном уровне 20. Всего 10 слов." to
            "Әр сөзге 30 секунд, қиын деңгейде 20. Барлығы 10 сөз.",
        "Не знаешь слово — нажми «Пропустить»." to
            "Сөзді білмесең, «Өткізу» батырмасын бас.",
        "Кристаллы дают только за 10 из 10." to
            "Кристалл тек 10/10 үшін беріледі."
    )
    // Unlike the other puzzles, the Sudoku text gives no round count or crystal rule. It refers
    // the player to the level for the number of allowed mistakes.
    PuzzleKind.SUDOKU -> steps(
        "Заполни пустые клетки числами." to
            "Бос ұяшықтарды сандармен толтыр.",
        "В каждой строке, каждом столбце и каждом блоке число бывает только один раз." to
            "Әр жолда, әр бағанда және әр блокта сан тек бір рет кездеседі.",
        "Нажми на пустую клетку, потом на число внизу." to
            "Бос ұяшықты бас, сосын төмендегі санды бас.",
        "Неверное число не ставится и считается ошибкой. Сколько ошибок можно, написано у уровня." to
            "Қате сан қойылмайды, ол қате болып саналады. Қанша қате жіберуге болатыны деңгейде жазылған."
    )
    // Score is described as growing with fewer moves, while crystals still need 10 of 10, so the
    // two rules are stated separately in the last step.
    PuzzleKind.PAIRS -> steps(
        "Под карточками картинки, каждая по два раза." to
            "Карталардың астында суреттер бар, әрқайсысы екі реттен.",
        "Открой две карточки. Одинаковые останутся открытыми, разные закроются." to
            "Екі картаны аш. Бірдейлері ашық қалады, әртүрлілері жабылады.",
        "Запоминай, где какая картинка, и найди все пары." to
            "Қай сурет қайда екенін есте сақта да, барлық жұпты тап.",
        "Чем меньше ходов, тем больше баллов. Кристаллы — только за 10 из 10." to
            "Жүріс неғұрлым аз болса, ұпай соғұрлым көп. Кристалл тек 10/10 үшін беріледі."
    )
    // The order grows by one tile per round over 10 rounds. A mistake costs an attempt and replays
    // the same round rather than advancing.
    PuzzleKind.SEQUENCE -> steps(
        "Плитки загораются по очереди. Смотри внимательно." to
            "Тақталар кезекпен жанады. Мұқият қара.",
        "Потом нажми плитки в том же порядке." to
            "Сосын тақталарды сол ретпен бас.",
        "Каждый раунд порядок длиннее на одну плитку. Всего 10 раундов." to
            "Әр раунд сайын рет бір тақтаға ұзарады. Барлығы 10 раунд.",
        "Ошибся — попытка сгорает, и раунд покажут снова. Попытки кончились — игра окончена." to
            "Қателессең, бір әрекет күйеді, раунд қайта көрсетіледі. Әрекет біткенде ойын аяқталады."
    )
    // The example differs between the languages: the Russian line lists apple, pear, plum and
    // peach, and the Kazakh line lists apple, pear, apricot and cherry. The two halves of a pair
    // therefore need not match item for item.
    PuzzleKind.LINK -> steps(
        "Тебе покажут четыре слова или картинки. У них есть что-то общее." to
            "Саған төрт сөз не сурет көрсетіледі. Олардың ортақ бір нәрсесі бар.",
        "Догадайся, какое одно слово их связывает, и напиши его." to
            "Оларды қандай бір сөз байланыстыратынын тауып, жаз.",
        "Например: яблоко, груша, слива, персик — это «фрукт»." to
            "Мысалы: алма, алмұрт, өрік, шие — бұл «жеміс».",
        "Трудно — возьми подсказку, она откроет букву. На карточку 2 минуты." to
            "Қиын болса, көмек ал, ол бір әріпті ашады. Әр картаға 2 минут."
    )
}

/**
 * A correct answer is worth 100 points plus up to 50 for speed. That caps one question at 150 and
 * a full 10-question game at 1500, with at most three invited players besides the host.
 */
fun howToQuizBattle(): List<String> = steps(
    "Выбери тему и сложность, отметь до трёх игроков из тех, кто в сети, и нажми «Позвать»." to
        "Тақырып пен қиындықты таңда, желідегі үш ойыншыға дейін белгілеп, «Шақыру» бас.",
    "Когда друзья примут приглашение, нажми «Начать»." to
        "Достарың шақыруды қабылдағанда, «Бастау» бас.",
    "У всех одни и те же 10 вопросов, на каждый 15 секунд." to
        "Барлығында бірдей 10 сұрақ, әрқайсысына 15 секунд.",
    "Верный ответ — 100 очков и до 50 за скорость. У кого больше очков, тот победил." to
        "Дұрыс жауап — 100 ұпай және жылдамдық үшін 50-ге дейін. Ұпайы көп жеңеді."
)

/**
 * The winner is decided by fewer attempts first and by speed only on a tie. The opponent's guesses
 * show their colours but not their letters.
 */
fun howToWordleDuel(): List<String> = steps(
    "Выбери язык и сложность, отметь соперника и нажми «Вызвать»." to
        "Тіл мен қиындықты таңда, қарсыласты белгілеп, «Шақыру» бас.",
    "Вы оба угадываете одно и то же слово, у каждого 6 попыток." to
        "Екеуің бір сөзді табасыңдар, әрқайсыңда 6 әрекет.",
    "Ты видишь цвета попыток соперника, но не его буквы." to
        "Қарсыласыңның әрекеттерінің түсін көресің, бірақ әріптерін емес.",
    "Победит тот, кто угадает за меньше попыток. Поровну — кто быстрее." to
        "Аз әрекетте тапқан жеңеді. Тең болса — жылдамы."
)
