package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.tr

@Composable
@Suppress("LongMethod")
fun LeaderboardScreen(vm: GameViewModel) {
    var period by remember { mutableStateOf("week") }
    var game by remember { mutableStateOf("all") }
    var lb by remember { mutableStateOf<Leaderboard?>(null) }
    // Starts true so the spinner shows on the first frame, before the effect has run.
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var reloadKey by remember { mutableIntStateOf(0) }
    // Reruns whenever the period or game changes. Incrementing reloadKey forces a rerun with the
    // same filters, which is how the refresh button and the retry action work.
    LaunchedEffect(period, game, reloadKey) {
        loading = true
        // The sync runs and finishes before the load starts, so the board is fetched after it.
        vm.syncNow()
        val loaded = vm.loadLeaderboard(period, game)
        failed = loaded == null
        // A failed load keeps the previous board in lb. The error state below only appears when
        // there is no board at all, so a failed refresh leaves the old data on screen.
        if (loaded != null) lb = loaded
        loading = false
    }
    Column(
        modifier = Modifier.fillMaxSize().background(bg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        ScreenHeader("Рейтинг", null) {
            Box(
                modifier =
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .pressable { reloadKey++ }
                        .semantics {
                            contentDescription = tr("Обновить рейтинг", "Рейтингті жаңарту")
                            role = Role.Button
                        },
                contentAlignment = Alignment.Center,
            ) {
                GameIcon(GameIcons.refresh, tint = ink, size = 22.dp)
            }
        }
        // Choosing "summit" swaps the period switch and caption for the season rules. The period
        // value is kept and still keys the reload.
        ChipRow(GAMES, selected = game) { game = it }
        if (game == "summit") {
            SummitRules(lb)
        } else {
            Segmented(PERIODS, selected = period) { period = it }
            Text(
                text =
                    tr(
                        "Очки дают за победы и верные ответы: чем меньше попыток и сложнее уровень, тем больше. Монеты сезона — в «Царе горы».",
                        "Ұпай жеңіс пен дұрыс жауап үшін беріледі: әрекет аз, деңгей қиын болса — көбірек. Маусым тиындары — «Тау патшасында».",
                    ),
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                color = muted,
                style = Type.caption,
            )
        }
        // weight(1f) gives this box the height left below the header and filters, so the list
        // scrolls inside it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            val board = lb
            when {
                // Order matters here. The spinner and the error only show when no board exists
                // yet, so reloading with a board already loaded keeps it visible instead of
                // flashing a spinner.
                loading && board == null ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = accent)
                failed && board == null ->
                    EmptyState(
                        title = tr("Сервер не отвечает", "Сервер жауап бермейді"),
                        message =
                            tr(
                                "Проверь интернет. Твои результаты сохранены и отправятся, когда связь появится.",
                                "Интернетті тексер. Нәтижелерің сақталды, байланыс болғанда жіберіледі.",
                            ),
                        actionLabel = tr("Попробовать снова", "Қайта көру"),
                        onAction = { reloadKey++ },
                    )
                // A board that loaded but has no entries gets its own empty state without an
                // action. It is not treated as a failure.
                board != null && board.top.isEmpty() ->
                    EmptyState(
                        tr("Здесь пока пусто", "Әзірге бос"),
                        tr(
                            "За этот период никто не играл. Сыграй первым, и первое место твоё.",
                            "Бұл кезеңде ешкім ойнамады. Бірінші болып ойна, бірінші орын сенікі.",
                        ),
                        null,
                        null,
                    )
                board != null -> {
                    // The first three places are shown by the header item, the list holds the rest.
                    val rows = if (board.top.size >= 3) board.top.drop(3) else board.top
                    LazyColumn(
                        Modifier.fillMaxSize().padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Header, rows and footer sit in one LazyColumn so they scroll together.
                        item { LeaderboardHeader(board, game) }
                        items(rows.size) { i -> LeaderboardRow(rows[i], game) }
                        item { LeaderboardFooter(board, game) }
                    }
                }
            }
        }
    }
}

@Composable
private fun SummitRules(lb: Leaderboard?) {
    // Only the first ten characters of seasonStart are shown, and a shorter value is used whole.
    // With no board or no seasonStart, the fixed text is used.
    val start = lb?.seasonStart?.let { if (it.length >= 10) it.substring(0, 10) else it } ?: "01.09.2026"
    val rule =
        if (Config.LANG == "kz") {
            "Маусым тиындары: бірінші орын — $start бастап деңгей мен әрекет санына қарай. Одан кейін — рангілік ұпаймен."
        } else {
            "Очки сезона: 1-е место отмечено с $start по уровню и числу попыток. Дальше — по рейтингу: деньги < рейтинг."
        }
    Column(
        modifier = Modifier.padding(horizontal = Size.screenPadding, vertical = Size.xs),
        verticalArrangement = Arrangement.spacedBy(Size.xxs),
    ) {
        Text(
            tr(
                "Столб — украшение текущего сезона и не копится. «Цена столба» — сколько монет сезона нужно, чтобы его купить.",
                "Мұнара — ағымдағы маусымның әшекейі, жинақталмайды. «Мұнара бағасы» — оны сатып алу үшін маусым тиыны қанша керек.",
            ),
            color = ink,
            style = Type.caption,
        )
        Text(
            tr(
                "Очки и монеты начисляются ТОЛЬКО созданным тобой сессиям «мультиплеер → онлайн». Вступление по коду/из списка и игра с ботом не дают рейтинга.",
                "Ұпай мен тиын TEK «көп ойыншы → онлайн» сессиясын дүңгідегенде беріледі. Кодпен/тізімнен кіру және ботпен ойын рейтинг бермейді.",
            ),
            color = ink,
            style = Type.caption,
        )
        Text(
            rule,
            color = muted,
            style = Type.caption,
        )
    }
}

@Composable
private fun LeaderboardHeader(
    lb: Leaderboard,
    game: String,
) {
    // Without a "you" entry the header renders nothing, not even the trailing spacer.
    val you = lb.you ?: return
    // The target is at least 1, so percent never receives zero. For example, 0 points gives a
    // target of 1.
    val target = you.points.coerceAtLeast(1)
    val percent = you.percent(target)
    Section(tr("Твоё место", "Сенің орның")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "#${you.rank}",
                color = you.rankColor(),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.width(Size.md))
            Column(Modifier.weight(1f)) {
                Text(
                    you.label(game),
                    color = ink,
                    style = Type.bodyBold,
                )
                // Summit shows points and other games show rating. The text below only appears
                // outside summit.
                val key = if (game == "summit") you.points else you.rating
                LinearProgressIndicator(
                    progress = { percent },
                    modifier = Modifier.fillMaxWidth().padding(top = Size.xs),
                    color = you.rankColor(),
                    trackColor = accent.copy(alpha = 0.12f),
                )
                Text(
                    tr(
                        "Этот результат даёт ${you.points} очков",
                        "Бұл нәтиже ${you.points} ұпай береді",
                    ),
                    color = muted,
                    style = Type.caption,
                )
                if (game != "summit") {
                    Text(
                        tr(
                            "Всё ОНЛАЙН-ПРИГЛАШЕНИЕ: $key",
                            "БАРЛЫҚ ОНЛАЙН-ШАҚЫРУ: $key",
                        ),
                        color = ink,
                        style = Type.caption,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
    Spacer(Modifier.height(Size.xs))
}

@Composable
private fun LeaderboardFooter(
    lb: Leaderboard?,
    game: String,
) {
    Text(
        tr(
            "В лидерборд попадают только созданные тобой сессии «мультиплеера → онлайн» (вступление по коду/из списка и игра с ботом не считаются). Очки — ровно те же звёзды/монеты, что дают победы и верные ответы (те же, что в кошельке и магазине), лишь накопленные за сессии, а не число. Монеты сезона — в «Царе горы».",
            "Рейтингке тек «көп ойыншы → онлайн» сессия ғана түседі (кодпен/тізімнен кіру және ботпен ойын есептелмейді). Ұпай — жеңістер мен дұрыс жауаптар берген сол жұлдыз/тиын (әмиян мен дүкендегідей), бірақ сессияларға жинақталған сан емес. Маусым тиындары «Тау патшасында».",
        ),
        color = ink,
        fontWeight = FontWeight.Bold,
        style = Type.caption,
    )
    Spacer(Modifier.height(Size.xs))
}
