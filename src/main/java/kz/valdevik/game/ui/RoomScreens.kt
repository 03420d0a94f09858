/*
 * Compose screens for online multiplayer rooms: a quiz battle for up to four players and a
 * two-player word duel. RoomLobby polls the online list, lets the player pick mates and settings,
 * and invite posts a "create" request whose room id opens RoomScreen. RoomScreen polls the room
 * state once a second, parses it into RoomState and RoomPlayer, and switches by state between
 * waiting, playing, finished and error views. While it is shown, GameViewModel.inRoom is true and
 * the pending invite is cleared. Reaching the "done" state triggers a single finishRoom call for
 * the reward. RoomInviteDialog lets the other side accept or decline through respondInvite.
 */
package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.Question
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.UiLang
import kz.valdevik.game.data.buildQuiz
import kz.valdevik.game.data.howToQuizBattle
import kz.valdevik.game.data.howToWordleDuel
import kz.valdevik.game.data.tr
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Per-question time in seconds; BattleQuiz counts the same span in tenths of a second, 150 ticks
 * of 100 ms.
 */
private const val BATTLE_Q_SECONDS = 15

/**
 * Room kind strings sent as "kind" in the create request and compared with RoomState.kind; the
 * screens also compare against the bare literals "quiz" and "wordle".
 */
const val ROOM_QUIZ = "quiz"
const val ROOM_WORDLE = "wordle"

/**
 * Only ROOM_QUIZ gets the quiz title; every other kind string falls through to the duel title.
 */
fun roomTitle(kind: String) = tr(
    if (kind == ROOM_QUIZ) "Квиз-баттл" else "Вордли-дуэль",
    if (kind == ROOM_QUIZ) "Квиз-баттл" else "Вордли-дуэль",
)

/**
 * Lobby for a new room. It refreshes the online list every 3 s and keeps topic or word language,
 * difficulty and the picked ids in remembered state. invite receives all of that state, and onOpen
 * gets the created room id.
 */
@Composable
fun RoomLobby(model: GameViewModel, kind: String, onBack: () -> Unit, onOpen: (Int) -> Unit) {
    // null means the first poll has not finished yet, which shows a spinner; an empty list means
    // the poll returned and nobody is online.
    val mates = remember { mutableStateOf<List<OnlineMate>?>(null) }
    val picked = remember { mutableStateListOf<Int>() }
    val quizKind = remember { mutableStateOf(QuizKind.GEO) }
    // The word language starts from the UI language: UiLang.KZ maps to Lang.KZ, and any other UI
    // language maps to Lang.RU.
    val lang = remember { mutableStateOf(if (model.uiLang == UiLang.KZ) Lang.KZ else Lang.RU) }
    val difficulty = remember { mutableStateOf(model.difficulty) }
    val message = remember { mutableStateOf<String?>(null) }
    val starting = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The quiz allows three invitees, so with the host that makes the advertised four players; the
    // duel allows exactly one opponent.
    val maxPicks = if (kind == ROOM_QUIZ) 3 else 1

    BackHandler(onBack = onBack)
    // The loop has no exit; it stops only when the lobby leaves composition and the effect's
    // coroutine is cancelled.
    LaunchedEffect(Unit) {
        while (true) {
            // A failed call, a missing JSON body or a missing "players" key all give null here and
            // take the else branch below.
            val arr = model.sea("online")?.json?.optJSONArray("players")
            mates.value = if (arr != null) {
                (0 until arr.length()).map { i ->
                    val o = arr.getJSONObject(i)
                    // Missing fields fall back to 0, an empty name, the fox avatar and not busy.
                    OnlineMate(
                        o.optInt("id"), o.optString("name"),
                        o.optString("avatar", "🦊"), o.optBoolean("busy"),
                    )
                }
            } else {
                // On a failed poll the last list is kept; on a first failure it becomes empty, so
                // the spinner is replaced by the "nobody online" text instead of spinning forever.
                mates.value ?: emptyList()
            }
            // Убираем из выбора тех, кто ушёл из сети или занят
            picked.removeAll { id -> mates.value?.none { it.id == id && !it.busy } == true }
            // The prune step above runs after every poll. A picked mate who turns busy is dropped
            // within one 3 s cycle, before the player can send a stale invite.
            delay(3000)
        }
    }

    // Error text set by invite shows as a dialog; both dismissing it and tapping OK clear the
    // message, which hides it.
    message.value?.let {
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { dialogOkLabel() } },
            text = { Text(it, style = Type.body) },
            containerColor = Color.White,
        )
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(roomTitle(kind), onBack)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text(
                if (kind == ROOM_QUIZ) tr(
                    "Одни и те же 10 вопросов для всех. Кто ответит верно и быстрее — победит. До 4 игроков, бесплатно.",
                    "Барлығына бірдей 10 сұрақ. Дұрыс әрі жылдам жауап берген жеңеді. 4 ойыншыға дейін, тегін.",
                )
                else tr(
                    "Одно слово на двоих. Кто угадает за меньше попыток — победит. Бесплатно.",
                    "Екеуіне бір сөз. Аз әрекетте тапқан жеңеді. Тегін.",
                ),
                Modifier.padding(start = 4.dp, bottom = 12.dp), color = muted, style = Type.small,
            )

            // The quiz picks a topic and the duel picks a word language; the difficulty row below
            // is shared by both kinds.
            if (kind == ROOM_QUIZ) {
                val titles = QuizKind.entries.map { it.title }
                ChipRow(titles, QuizKind.entries.indexOf(quizKind.value)) { quizKind.value = QuizKind.entries[it] }
            } else {
                val titles = Lang.entries.map { it.title }
                ChipRow(titles, Lang.entries.indexOf(lang.value)) { lang.value = Lang.entries[it] }
            }
            Spacer(Modifier.height(8.dp))
            ChipRow(
                Difficulty.entries.map { it.title },
                Difficulty.entries.indexOf(difficulty.value),
            ) { difficulty.value = Difficulty.entries[it] }

            HowToBlock(if (kind == ROOM_QUIZ) howToQuizBattle() else howToWordleDuel())

            Text(
                if (kind == ROOM_QUIZ) tr("Кого позвать (до трёх)", "Кімді шақырасың (үшке дейін)")
                else tr("Кого вызвать", "Кімді шақырасың"),
                Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp), style = Type.heading,
            )
            // Three cases: still loading (null), loaded but empty, or a list of rows.
            val players = mates.value
            when {
                players == null ->
                    CircularProgressIndicator(Modifier.padding(16.dp).size(28.dp), color = accent)
                players.isEmpty() -> Text(
                    tr("Сейчас никого нет в сети. Позови друзей открыть игру.", "Қазір желіде ешкім жоқ. Достарыңды ойынды ашуға шақыр."),
                    Modifier.padding(start = 4.dp), color = muted, style = Type.small,
                )
                else -> players.forEach { p ->
                    val sel = picked.contains(p.id)
                    // Busy players are drawn but not pressable, so they can never be added to
                    // picked.
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (sel) accentSoft else surface)
                            .border(2.dp, if (sel) accent else Color.Transparent, RoundedCornerShape(16.dp))
                            .pressable(!p.busy) { toggleMate(sel, picked, p, maxPicks) }
                            .semantics(mergeDescendants = true) {
                                // Screen readers get the name plus a selected marker, because the
                                // highlight is otherwise only colour.
                                contentDescription = p.name + if (sel) tr(", выбран", ", таңдалды") else ""
                            }
                            .padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box {
                            AvatarBubble(p.avatar, 44.dp)
                            // Status dot in the avatar corner: coin colour while the mate is busy,
                            // success colour when free.
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                                    .background(if (p.busy) coin else success),
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = Type.bodyStrong)
                            Text(
                                if (p.busy) tr("Сейчас играет", "Қазір ойнап жүр")
                                else tr("В сети", "Желіде"),
                                color = muted, style = Type.caption,
                            )
                        }
                        Box(
                            Modifier.size(26.dp).clip(CircleShape)
                                .background(if (sel) accent else Color.Transparent)
                                .border(2.dp, if (sel) accent else line, CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (sel) GameIcon(GameIcons.check, Color.White, 16.dp)
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            // Label example: two mates picked in the quiz reads "Позвать (2)". The button is
            // enabled only with at least one pick and while no create request is in flight.
            PrimaryButton(
                if (picked.isEmpty()) tr("Выбери соперника", "Қарсылас таңда")
                else if (kind == ROOM_QUIZ) tr("Позвать (${picked.size})", "Шақыру (${picked.size})")
                else tr("Вызвать", "Шақыру"),
                Modifier.fillMaxWidth(),
                enabled = picked.isNotEmpty() && !starting.value,
                onClick = {
                    invite(
                        picked, kind, model, scope, starting, difficulty, quizKind, lang, onOpen, message,
                    )
                },
            )
            Spacer(Modifier.height(120.dp))
        }
    }
}

// Picks or unpicks a mate; a busy one can't be tapped, and no more than maxPicks are picked.
private fun toggleMate(selected: Boolean, picked: SnapshotStateList<Int>, mate: OnlineMate, maxPicks: Int) {
    // With maxPicks 1 and one mate already picked, tapping a second mate does nothing; the first
    // has to be unpicked before another can be chosen.
    if (selected) picked.remove(mate.id) else if (picked.size < maxPicks) picked.add(mate.id)
}

@Composable
private fun dialogOkLabel() = Text(tr("Понятно", "Түсінікті"))

// Asks the server to create a room for the picked players; `sending` blocks repeated requests.
private fun invite(players: SnapshotStateList<Int>, kind: String, model: GameViewModel, scope: CoroutineScope, sending: MutableState<Boolean>, quizDiff: MutableState<Difficulty>, quizKind: MutableState<QuizKind>, wordLang: MutableState<Lang>, onRoom: (Int) -> Unit, msg: MutableState<String?>) {
    // Guards against an empty pick and against a second tap while the previous request is still
    // pending.
    if (players.isEmpty() || sending.value) return
    // The flag is set before the coroutine starts and is cleared right after the response arrives,
    // whatever the result, so the button re-enables after errors too.
    sending.value = true
    // The picked ids are copied into the JSON array, so later changes to the picked list do not
    // alter this request.
    val body = JSONObject().put("kind", kind).put("players", JSONArray(players.toList())).put("difficulty", quizDiff.value.code)
    if (kind == "quiz") {
        // Quiz questions are built on this device and sent as the room payload, so every player
        // later reads the same list from the room state; the room language is the UI language.
        val qs = buildQuiz(quizKind.value, quizDiff.value)
        body.put("payload", JSONArray(qs.map { JSONObject().put("text", it.text).put("options", JSONArray(it.options)).put("correct", it.correct) }))
            .put("title", quizKind.value.title + ", " + quizDiff.value.title.lowercase()).put("lang", model.uiLang.code)
    } else {
        // The duel sends one random word from the chosen language and difficulty, and the room
        // language is the word language, not the UI language.
        body.put("payload", JSONObject().put("word", wordLang.value.words(quizDiff.value).random()))
            .put("title", wordLang.value.title + ", " + quizDiff.value.title.lowercase()).put("lang", wordLang.value.code)
    }
    scope.launch {
        // A null result is treated as no connection; any response is dispatched on its code below.
        val res = model.room("create", body)
        sending.value = false
        when (res?.code) {
            // A 200 without a positive "room" id yields 0 and opens nothing, and it shows no
            // message either.
            200 -> { val roomId = res?.json?.optInt("room") ?: 0; if (roomId > 0) onRoom(roomId) }
            // 409 is reported as a picked mate having become busy or gone offline since the last
            // poll.
            409 -> msg.value = tr("Кто-то из выбранных уже занят или вышел из сети.", "Таңдалғандардың бірі бос емес немесе желіден шықты.")
            else -> if (res == null) msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.") else msg.value = tr("Не получилось создать игру. Попробуй ещё раз.", "Ойын құрылмады. Тағы көр.")
        }
    }
}

// Row of equal-width chips; the chip at selectedIndex is highlighted.
@Composable
private fun ChipRow(labels: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // Each chip takes weight 1f, so all chips share the width equally. Labels wrap to at most two
    // lines with a 44 dp minimum height. An index of -1 highlights no chip.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        labels.forEachIndexed { index, label ->
            val active = selectedIndex == index
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 44.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(if (active) Ink else Surface)
                    .border(1.dp, if (active) Ink else Line, RoundedCornerShape(14.dp))
                    .pressable { onSelect(index) }
                    .padding(horizontal = 6.dp, vertical = 10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    label,
                    color = if (active) Color.White else Ink,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = Type.small
                )
            }
        }
    }
}

// Invite dialog shown while the view model holds a pending room invite; it cannot be dismissed by tapping outside.
@Composable
fun RoomInviteDialog(vm: GameViewModel, onAccept: (Int) -> Unit) {
    // Draws nothing while there is no pending invite; the dialog vanishes once the view model
    // clears roomInvite.
    val inv = vm.roomInvite ?: return
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = {},
        icon = { Text(if (inv.kind == "quiz") "\uD83E\uDDE0" else "\uD83D\uDD24", fontSize = 40.sp) },
        title = { Text(tr("${inv.name} зовёт в ${if (inv.kind == "quiz") "квиз-баттл" else "Ворлди-дуэль"}!", "${inv.name} ${roomTitle(inv.kind)} ойынына шақырады!"), style = Type.title, textAlign = TextAlign.Center) },
        text = {
            val sub = inv.title + tr(". Это бесплатно.", ". Тегін.")
            Text(sub, style = Type.body, textAlign = TextAlign.Center)
        },
        confirmButton = {
            PrimaryButton(tr("Играть", "Ойнау"), Modifier.fillMaxWidth(), onClick = { scope.launch { roomInviteDialogAccept(vm, inv, onAccept) } })
        },
        dismissButton = {
            TextButton(onClick = { scope.launch { roomInviteDialogDecline(vm, inv) } }) {
                Text(tr("Не сейчас", "Қазір емес"))
            }
        },
        containerColor = Color.White
    )
}

/**
 * Accepting passes onAccept to respondInvite, so navigation to the room is left to the view
 * model's response handling.
 */
private suspend fun roomInviteDialogAccept(vm: GameViewModel, inv: GameViewModel.RoomInvite, onAccept: (Int) -> Unit) {
    vm.respondInvite(inv.room, true, onAccept)
}

private suspend fun roomInviteDialogDecline(vm: GameViewModel, inv: GameViewModel.RoomInvite) {
    // Declining passes an empty callback, so nothing navigates.
    vm.respondInvite(inv.room, false) {}
}

/** Multiplayer room: polls the backend for the room state and shows the matching screen. */
@Composable
fun RoomScreen(vm: GameViewModel, roomId: Int, onBack: () -> Unit, onDone: (String) -> Unit) {
    // state holds the latest parsed poll and stays null until the first good response.
    val state = remember { mutableStateOf<RoomState?>(null) }
    val gone = remember { mutableStateOf(false) }
    val quizReview = remember { mutableStateOf(false) }     // this player finished the round and waits for the rivals
    val reward = remember { mutableStateOf<Reward?>(null) } // battle settlement, fetched once the room is done
    val scope = rememberCoroutineScope()

    // While the screen is shown, vm.inRoom is true and any pending invite is cleared. On dispose
    // the flag is reset and syncNow runs.
    DisposableEffect(Unit) {
        vm.inRoom = true
        vm.clearRoomInvite()
        onDispose {
            vm.inRoom = false
            vm.syncNow()
        }
    }

    // Polls once a second. A null or unparsable response keeps the last state and retries. The
    // loop ends on 404, which marks the room gone, on "done" after the reward request, and on
    // "cancelled" or "expired".
    LaunchedEffect(roomId) {
        while (true) {
            val resp = vm.room("state", JSONObject().put("room", roomId))
            if (resp?.code == 404) { gone.value = true; break }
            val rs = resp?.json?.let(::RoomState)
            if (rs != null) {
                state.value = rs
                if (rs.state == "done") {
                    val me = rs.me
                    if (reward.value == null && me != null) {
                        // A quiz always reports won = true. A duel reports true only if some
                        // joined or left player guessed the word, so a draw where nobody guessed
                        // sends false.
                        val won = rs.playing.any { it.won } || (rs.kind == "quiz")
                        // Fetched at most once, because of the null check. If the state has no
                        // "me" player, no reward is requested, but the loop still stops.
                        reward.value = vm.finishRoom(roomId, rs.kind, me.place, me.status == "left", won)
                    }
                    break
                }
                if (rs.state == "cancelled" || rs.state == "expired") break
            }
            delay(1000)
        }
    }

    val rs = state.value
    // Still in the round: joined and not yet sealed; once finished the player only waits for the others.
    val inGame = rs != null && rs.state == "playing" && rs.me?.status == "joined" && rs.me?.done == false
    // After the local player finishes, quizReview hides the game and shows RoomWaitOthers even
    // before the server marks them done.
    val playing = inGame && !quizReview.value
    var confirmLeave by remember { mutableStateOf(false) }
    fun leave() {
        // Leaving mid-game or from the lobby asks for confirmation first.
        if (playing || rs?.state == "lobby") confirmLeave = true else onBack()
    }

    BackHandler { leave() } // hardware back goes through the same leave path

    if (confirmLeave) {
        // Chooses the dialog text: in the lobby the host cancels for everyone and a guest just
        // leaves; mid-game it is a surrender counted as last place.
        val toLobby = rs?.state == "lobby"
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    scope.launch {
                        // leaveRoom finishes before onBack, so the room is left on the server
                        // before the screen goes away.
                        vm.leaveRoom(roomId)
                        onBack()
                    }
                }) { Text(tr("Выйти", "Шығу"), color = danger, fontWeight = FontWeight.SemiBold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmLeave = false }) {
                    Text(tr("Остаться", "Қалу"), color = accent, fontWeight = FontWeight.SemiBold)
                }
            },
            title = { Text(if (toLobby) tr("Выйти из игры?", "Ойыннан шығу керек пе?") else tr("Сдаться?", "Берілесің бе?"), style = Type.title) },
            text = {
                Text(
                    when {
                        toLobby && rs?.host == true -> tr("Игра отменится для всех.", "Ойын барлығы үшін тоқтайды.")
                        toLobby -> tr("Ты выйдешь из комнаты.", "Бөлмеден шығасың.")
                        else -> tr("Засчитаем последнее место.", "Соңғы орын есептеледі.")
                    },
                    style = Type.body,
                )
            },
            containerColor = Color.White,
        )
    }

    // Checked before the null-state case, so a 404 on the very first poll shows this notice
    // instead of an endless spinner.
    if (gone.value) { RoomMessage("⚓", tr("Игры больше нет", "Ойын жоқ"), tr("Хозяин закрыл комнату.", "Бөлме иесі бөлмені жапты."), onBack); return }
    if (rs == null) { Box(Modifier.fillMaxSize().background(bg), Alignment.Center) { CircularProgressIndicator(color = accent) }; return }

    // Any state other than the four named ones goes to the game dispatch below. A player who has
    // finished, left or is on an unhandled kind gets RoomWaitOthers.
    when (rs.state) {
        "cancelled" -> RoomMessage("🙅", tr("Игра отменена", "Ойын тоқтатылды"), tr("Хозяин отменил игру или соперник отказался.", "Бөлме иесі ойынды тоқтатты немесе қарсылас бас тартты."), onBack)
        "expired" -> RoomMessage("⌛", tr("Никто не ответил", "Ешкім жауап бермеді"), tr("Позови кого-нибудь ещё.", "Басқа біреуді шақыр."), onBack)
        "lobby" -> RoomWaiting(vm, roomId, rs) { leave() }
        "done" -> RoomResults(rs, reward.value, { onDone(rs.kind) }, onBack)
        else -> when {
            rs.kind == "quiz" && playing ->
                BattleQuiz(vm, roomId, rs, { leave() }) { quizReview.value = true }
            rs.kind == "wordle" && playing -> {
                // An empty or missing word shows a spinner rather than starting a duel with no
                // answer.
                val word = rs.j.optJSONObject("payload")?.optString("word").orEmpty()
                // Unknown language codes fall back to Lang.RU; the difficulty string is mapped by
                // Difficulty.of.
                val lang = Lang.entries.firstOrNull { it.code == rs.lang } ?: Lang.RU
                val diff = Difficulty.of(rs.difficulty)
                if (word.isEmpty()) { Box(Modifier.fillMaxSize().background(bg), Alignment.Center) { CircularProgressIndicator(color = accent) } }
                else WordleScreen(vm, lang, diff, { scope.launch { vm.leaveRoom(roomId); onBack() } }, {}, DuelHooks(
                    answer = word, top = { DuelStrip(state.value) },
                    onGuess = { board -> scope.launch { vm.reportRoundResult(roomId, board) } },
                    onDone = { quizReview.value = true },
                ))
            }
            else -> RoomWaitOthers(rs)
        }
    }
}

/** Full-screen notice with a single button that leads back to the games list. */
@Composable
private fun RoomMessage(
    icon: String,
    title: String,
    body: String,
    onBack: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Text(icon, fontSize = 48.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, style = Type.title, textAlign = TextAlign.Center)
        Text(body, color = muted, style = Type.body, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        PrimaryButton(
            tr("Вернуться к играм", "Ойындарға оралу"),
            Modifier.fillMaxWidth(),
            onClick = onBack,
        )
    }
}

/**
 * Lobby for a created room: it lists invitees with their status and the seconds left, and only a
 * quiz host can start. Exiting goes through the caller's leave path, so it asks for confirmation
 * first.
 */
@Composable
private fun RoomWaiting(model: GameViewModel, roomId: Int, state: RoomState, onExit: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The host counts here too, since the host's status is "joined"; "Начать (2)" means the host
    // plus one guest.
    val joined = state.players.count { it.status == "joined" }
    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(roomTitle(state.kind), onExit, state.title)
        Column(
            Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        ) {
            Text(
                if (state.kind == "wordle") {
                    tr("Ждём ответа соперника…", "Қарсыластың жауабын күтеміз…")
                } else if (state.host) {
                    tr("Когда все соберутся, нажми «Начать».", "Бәрі жиналғанда «Бастау» бас.")
                } else {
                    tr("Ждём, пока хозяин начнёт игру…", "Бөлме иесі ойынды бастағанша күтеміз…")
                },
                style = Type.body,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            Text(
                tr("Осталось ${state.seconds} с", "${state.seconds} с қалды"),
                style = Type.small.merge(tabular),
                color = muted,
            )
            Spacer(Modifier.height(12.dp))
            for (p in state.players) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(surface)
                        .padding(12.dp),
                    Arrangement.Start,
                    Alignment.CenterVertically,
                ) {
                    AvatarBubble(p.avatar, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text(
                        p.name + if (p.me) tr(" (ты)", " (сен)") else "",
                        style = Type.bodyStrong,
                        modifier = Modifier.weight(1f),
                    )
                    // Status label and colour: "joined" shows host or in game, "invited" is still
                    // deciding, and any other status means the player won't come.
                    val (text, color) = when (p.status) {
                        "joined" -> Pair(
                            if (p.host) {
                                tr("хозяин", "иесі")
                            } else {
                                tr("в игре", "ойында")
                            },
                            success,
                        )

                        "invited" -> Pair(tr("думает…", "ойланып жатыр…"), muted)
                        else -> Pair(tr("не придёт", "келмейді"), danger)
                    }
                    Text(
                        text,
                        style = Type.small,
                        color = color,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            Spacer(Modifier.height(16.dp))
            // The duel has no start button and its text only waits for the opponent; the quiz
            // needs the host plus at least one joined guest.
            if (state.host && state.kind == "quiz") {
                PrimaryButton(
                    if (joined >= 2) {
                        tr("Начать ($joined)", "Бастау ($joined)")
                    } else {
                        tr("Ждём хотя бы одного игрока", "Кемінде бір ойыншыны күтеміз")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = joined >= 2,
                    onClick = remember(scope, model, roomId) { { startGame(scope, model, roomId) } },
                )
                Spacer(Modifier.height(10.dp))
            }
            SecondaryButton(
                if (state.host) {
                    tr("Отменить", "Болдырмау")
                } else {
                    tr("Выйти", "Шығу")
                },
                modifier = Modifier.fillMaxWidth(),
                onClick = onExit,
            )
        }
    }
}

private fun startGame(scope: CoroutineScope, model: GameViewModel, roomId: Int) {
    // The start response is not read; the next state poll shows whether the room moved to
    // "playing".
    scope.launch { startRoom(model, roomId) }
}

/**
 * Compact mode tightens the spacing and shrinks the avatars for use above the quiz question.
 */
@Composable
private fun Scoreboard(state: RoomState, compact: Boolean) {
    // Players who left go last; the rest by score, highest first.
    val sorted = state.playing.sortedWith(compareBy<RoomPlayer> { it.status == "left" }.thenByDescending { it.score })
    Column(
        verticalArrangement = Arrangement.spacedBy(if (compact) 2.dp else 6.dp),
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Surface).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The rank number is the position in the sorted list, not the server's place field.
        sorted.forEachIndexed { index, p ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text((index + 1).toString(), style = Type.small.merge(Tabular), fontWeight = FontWeight.Black, modifier = Modifier.width(18.dp)); AvatarBubble(p.avatar, size = if (compact) 26.dp else 34.dp); Spacer(Modifier.width(8.dp))
                Text(p.name + if (p.me) tr(" (ты)", " (сен)") else "", fontWeight = if (p.me) FontWeight.Black else FontWeight.SemiBold, style = Type.small, maxLines = 1, modifier = Modifier.weight(1f))
                // Shows "left" for leavers, a check mark once done, otherwise progress such as
                // "3/10" from step.
                val stepTxt = if (p.status == "left") tr("вышел", "шықты") else if (p.done) "✓" else "${p.step}/10"
                Text(stepTxt, style = Type.caption.merge(Tabular), color = Muted)
                Spacer(Modifier.width(10.dp)); Text(p.score.toString(), style = Type.bodyStrong.merge(Tabular), modifier = Modifier.width(48.dp), textAlign = TextAlign.End)
            }
        }
    }
}

/**
 * Quiz battle screen: builds the question list from the room payload, runs the
 * per-question timer and answer flow, and draws the question, progress bar and option cards.
 */
@Composable
private fun BattleQuiz(
    model: GameViewModel,
    roomId: Int,
    state: RoomState,
    onBack: () -> Unit,
    onFinished: () -> Unit,
) {
    // Parsed once, from the first state this composable receives; later polls do not rebuild or
    // reorder the questions.
    val questions = remember {
        val arr = state.j.optJSONArray("payload") ?: JSONArray()
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val opts = o.optJSONArray("options") ?: JSONArray()
            // A question without "options" gets an empty option list; a missing "correct" becomes
            // 0.
            Question(
                text = o.optString("text"),
                options = (0 until opts.length()).map { opts.optString(it) },
                correct = o.optInt("correct"),
            )
        }
    }
    val answers = remember { mutableStateListOf<Int>() }
    val times = remember { mutableStateListOf<Int>() }
    // idx only grows, through the timer effect, and stops at the last index.
    var idx by remember { mutableIntStateOf(0) }
    var selected by remember { mutableStateOf<Int?>(null) }
    var timeLeft by remember { mutableIntStateOf(150) } // tenths of a second, 15 s per question
    var myScore by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()

    // Records one answer per question; later taps or a late timeout are ignored once selected is
    // set.
    fun answer(choice: Int) {
        if (selected != null) return
        selected = choice
        answers.add(choice)
        // Elapsed time in ms: with 120 tenths left, (150 - 120) * 100 = 3000 ms.
        times.add((150 - timeLeft) * 100)
        // A correct answer scores 100 plus a third of the remaining tenths: 120 left gives 100 +
        // 40 = 140, and an instant answer gives at most 150.
        if (choice == questions[idx].correct) myScore += 100 + timeLeft / 3
        // Every answer, a timeout's -1 included, sends the full answer and time lists as
        // "progress", so the others see this player's step. toList hands over snapshots, so the
        // sent lists stay fixed whatever happens to the state lists afterwards. The server's score
        // replaces the local one when it answers.
        scope.launch { model.battleFinish(roomId, answers.toList(), times.toList())?.let { myScore = it } }
    }

    // Per-question timer: counts down in 100 ms steps; on expiry without an answer
    // a choice of -1 is sent, then the next question follows after a short pause.
    LaunchedEffect(idx) {
        // Changing idx cancels the previous timer and starts a fresh one; the guard covers an
        // empty question list.
        if (idx >= questions.size) return@LaunchedEffect
        selected = null
        timeLeft = 150
        // The countdown stops early as soon as answer sets selected.
        while (timeLeft > 0 && selected == null) { delay(100); timeLeft -= 1 }
        if (selected == null) answer(-1)
        // The pause keeps the coloured result visible before the next question replaces it.
        delay(900)
        // After the last question, onFinished lets RoomScreen switch to the waiting view instead
        // of moving idx past the list.
        if (idx == questions.lastIndex) onFinished() else idx += 1
    }

    // With no questions, the battle shows the waiting view instead of indexing an empty list.
    if (questions.isEmpty()) {
        RoomWaitOthers(state)
        return
    }
    val q = questions[idx]

    Column(Modifier.fillMaxSize().background(Bg)) {
        ScreenHeader(roomTitle(ROOM_QUIZ), onBack, subtitle = state.title)
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Scoreboard(state, compact = true)
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    tr("Вопрос ${idx + 1} из ${questions.size}", "Сұрақ ${idx + 1} / ${questions.size}"),
                    Modifier.weight(1f),
                    color = Muted, style = Type.small,
                )
                Text(tr("Мои очки: $myScore", "Ұпайым: $myScore"), fontWeight = FontWeight.Bold, style = Type.small.merge(Tabular))
            }
            Spacer(Modifier.height(6.dp))
            // Fraction of time left; the bar turns the danger colour at 50 tenths, five seconds,
            // or less.
            LinearProgressIndicator(
                { timeLeft / 150f }, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                color = if (timeLeft <= 50) Danger else Accent, trackColor = Line,
                drawStopIndicator = {},
            )
            Spacer(Modifier.height(14.dp))
            Column(
                Modifier.fillMaxWidth().heightIn(min = 110.dp)
                    .clip(RoundedCornerShape(22.dp))
                    .background(Surface)
                    .stitched(Line, 22.dp, 6.dp)
                    .padding(20.dp),
                verticalArrangement = Arrangement.Center,
            ) { Text(q.text, color = Ink, style = Type.title) }
            Spacer(Modifier.height(12.dp))
            q.options.forEachIndexed { i, opt ->
                val chosen = selected
                val revealed = chosen != null
                val correct = i == q.correct
                // Before an answer all options look neutral. Afterwards the correct option is
                // tinted, the wrong pick is red, and the rest stay neutral.
                val barColor = when {
                    !revealed -> Surface
                    correct -> AccentSoft
                    i == chosen -> Color(0xFFF8E0DD)
                    else -> Surface
                }
                val border = when {
                    !revealed -> Line
                    correct -> Success
                    i == chosen -> Danger
                    else -> Line
                }
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 4.dp)
                        .clip(RoundedCornerShape(18.dp)).background(barColor)
                        .border(2.dp, border, RoundedCornerShape(18.dp))
                        .pressable(!revealed) { answer(i) }
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        Modifier.size(30.dp).clip(RoundedCornerShape(10.dp)).background(Bg),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Letter label taken from the option's position in a four-letter string.
                        Text("АБВГ"[i].toString(), color = Ink, fontWeight = FontWeight.Black, fontFamily = Golos)
                    }
                    Spacer(Modifier.width(12.dp))
                    Text(opt, Modifier.weight(1f), style = Type.bodyStrong)
                    if (revealed && correct) GameIcon(GameIcons.check, Success, 20.dp)
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(
                tr(
                    "Верно — 100 очков и до 50 за скорость.",
                    "Дұрыс — 100 ұпай және жылдамдық үшін 50-ге дейін.",
                ),
                color = Muted, style = Type.caption,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

// Strip with the duel opponent's avatar, name, status and a mini grid of their guess rows.
@Composable
private fun DuelStrip(state: RoomState?) {
    // The opponent is the first joined or left player who is not the local player; invitees who
    // never joined are excluded.
    val opponent = state?.playing?.firstOrNull { !it.me }
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(bg)
            .padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        AvatarBubble(opponent?.avatar ?: "\uD83E\uDD8A", 34.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(
                opponent?.name ?: tr("Соперник", "Қарсылас"),
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = Type.small
            )
            Text(
                when {
                    opponent == null -> ""
                    opponent.status == "left" -> tr("вышел из дуэли", "дуэльден шықты")
                    // The opponent's win is drawn in the danger colour, since it is bad news for
                    // the local player.
                    opponent.won -> tr("угадал с ${opponent.attempts}-й попытки!", "${opponent.attempts}-әрекетте тапты!")
                    opponent.done -> tr("не угадал", "таппады")
                    else -> tr("попыток: ${opponent.attempts} из 6", "әрекет: ${opponent.attempts} / 6")
                },
                style = Type.caption,
                color = if (opponent?.won == true) danger else muted
            )
        }
        // Mini grid of six rows by five tiles from the opponent's rows strings: 'c', 'p' and 'a'
        // map to the tile colours, and missing rows or characters show as empty line-coloured
        // tiles.
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            for (r in 0 until 6) {
                val row = opponent?.rows?.getOrNull(r)
                Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                    for (i in 0 until 5) {
                        val c = row?.getOrNull(i)
                        Box(
                            Modifier
                                .size(7.dp)
                                .clip(RoundedCornerShape(1.5.dp))
                                .background(
                                    when (c) {
                                        'c' -> tileCorrect
                                        'p' -> tilePresent
                                        'a' -> tileAbsent
                                        else -> line
                                    }
                                )
                        )
                    }
                }
            }
        }
    }
}

// Waiting view after the local player has finished: a spinner, a status line with the
// remaining time, and the scoreboard (quiz rooms) or the duel strip (other rooms).
@Composable
private fun RoomWaitOthers(state: RoomState) {
    // Shown after the local player finishes, while other players are still in the room's round.
    Column(Modifier.fillMaxSize().background(Bg).padding(16.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        Spacer(Modifier.height(40.dp))
        CircularProgressIndicator(color = Accent)
        Spacer(Modifier.height(12.dp))
        Text(tr("Ты закончил. Ждём остальных…", "Сен аяқтадың. Басқаларды күтеміз…"),
            style = Type.heading,
            textAlign = TextAlign.Center)
        // The seconds value comes from the latest poll, so it counts down only as fast as
        // RoomScreen refreshes.
        Text(tr("Ещё не больше ${state.seconds} с", "Ең көбі ${state.seconds} с"),
            color = Muted, style = Type.small.merge(Tabular))
        Spacer(Modifier.height(16.dp))
        if (state.kind == "quiz") Scoreboard(state, false) else DuelStrip(state)
    }
}

// --- Экран окончания ----------------------------------------------------------

@Composable
private fun RoomResults(state: RoomState, reward: Reward?, onPlayAgain: () -> Unit, onBackToGames: () -> Unit) {
    val me = state.me
    // A place of 0 counts as unranked and sorts as 99, which puts it after every real place.
    val ranked = state.playing.sortedBy { if (it.place == 0) 99 else it.place }
    val word = if (state.kind == "wordle") (state.j.optJSONObject("payload")?.optString("word") ?: "") else ""
    // Слово не угадал никто — ничья.
    val nobodyWon = state.kind == "wordle" && ranked.none { it.won }
    val title = when {
        nobodyWon -> tr("Ничья: слово не угадал никто", "Тең: сөзді ешкім таппады")
        me?.place == 1 -> tr("Победа!", "Жеңіс!")
        else -> tr("${me?.place ?: "—"}-е место", "${me?.place ?: "—"}-орын")
    }
    val emoji = when {
        nobodyWon -> "🤝"
        me?.place == 1 -> "🏆"
        me?.place == 2 -> "🥈"
        me?.place == 3 -> "🥉"
        else -> "💪"
    }

    Column(
        modifier = Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))
        Text(emoji, fontSize = 64.sp)
        Text(title, style = Type.title, textAlign = TextAlign.Center)
        // The word is shown only when someone guessed it; the draw title already says nobody did.
        if (word.isNotEmpty() && state.kind == "wordle" && !nobodyWon) {
            Text(tr("Слово: $word", "Сөз: $word"), color = muted, style = Type.body)
        }

        Spacer(Modifier.height(16.dp))
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start,
        ) {
            ranked.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Places 1 to 3 get medals; others show the number, so an unranked player
                    // shows 0.
                    val medal = when (p.place) { 1 -> "🥇"; 2 -> "🥈"; 3 -> "🥉"; else -> "  ${p.place}" }
                    Text(medal, fontSize = 20.sp, modifier = Modifier.width(34.dp))
                    AvatarBubble(p.avatar, 36.dp)
                    Spacer(Modifier.width(10.dp))
                    Text(
                        p.name + if (p.me) tr(" (ты)", " (сен)") else "",
                        maxLines = 1, modifier = Modifier.weight(1f), style = Type.bodyStrong,
                    )
                    // Leavers show "left", quiz players show their score, and duel players show
                    // the attempt they won on or that they did not guess.
                    val detail = when {
                        p.status == "left" -> tr("вышел", "шықты")
                        state.kind == "quiz" -> tr("${p.score} очк.", "${p.score} ұпай")
                        p.won -> tr("с ${p.attempts}-й", "${p.attempts}-әрекет")
                        else -> tr("не угадал", "таппады")
                    }
                    Text(detail, style = Type.small.merge(tabular), fontWeight = FontWeight.Bold)
                }
            }
        }

        // The reward appears only after RoomScreen's finishRoom call has returned a value.
        if (reward != null) {
            Spacer(Modifier.height(16.dp))
            RewardRow(reward)
        }

        Spacer(Modifier.height(20.dp))
        PrimaryButton(tr("Сыграть ещё", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onPlayAgain)
        Spacer(Modifier.height(10.dp))
        SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onBackToGames)
    }
}

// Room snapshot parsed from the server's JSON; the raw object is kept as j.
internal class RoomState @Throws(JSONException::class) constructor(val j: JSONObject) {
    val kind = j.optString("kind")
    val state = j.optString("state")
    val title = j.optString("title")
    val lang = j.optString("lang")
    val difficulty = j.optString("difficulty")
    val host = j.optBoolean("host")
    val seconds = j.optInt("seconds")
    /**
     * Filled once in init; getJSONObject throws JSONException when an entry is not an object,
     * which the constructor declares.
     */
    val players: List<RoomPlayer>

    init {
        val arr = j.optJSONArray("players")
        players = if (arr == null) emptyList()
            else List(arr.length()) { parsePlayer(arr.getJSONObject(it)) }
    }

    /**
     * Recomputed on every read; null if the server marked no player as "me".
     */
    val me: RoomPlayer? get() = players.firstOrNull { it.me }

    // Players whose status is "joined" or "left"
    val playing: List<RoomPlayer> get() = players.filter { it.status == "joined" || it.status == "left" }

    /**
     * Missing fields get defaults: avatar fox, done, won, me and host false, place 0 (unranked),
     * and no rows.
     */
    private fun parsePlayer(o: JSONObject): RoomPlayer {
        val rowsArr = o.optJSONArray("rows")
        val rows = if (rowsArr == null) emptyList()
            else List(rowsArr.length()) { rowsArr.optString(it) }
        return RoomPlayer(
            id = o.optInt("id"),
            name = o.optString("name"),
            avatar = o.optString("avatar", "🦊"),
            status = o.optString("status"),
            score = o.optInt("score"),
            done = o.optBoolean("done", false),
            place = o.optInt("place", 0),
            step = o.optInt("step"),
            rows = rows,
            attempts = o.optInt("attempts"),
            won = o.optBoolean("won", false),
            me = o.optBoolean("me", false),
            host = o.optBoolean("host", false),
        )
    }
}

/**
 * One player entry from the room state. rows holds one string per duel guess with a tile code per
 * letter; step counts quiz answers out of 10; place 0 means unranked.
 */
internal data class RoomPlayer(
    val id: Int,
    val name: String,
    val avatar: String,
    val status: String,
    val score: Int,
    val done: Boolean,
    val place: Int,
    val step: Int,
    val rows: List<String>,
    val attempts: Int,
    val won: Boolean,
    val me: Boolean,
    val host: Boolean,
)

// Asks the server to start the given room.
internal suspend fun startRoom(m: GameViewModel, roomId: Int) {
    /**
     * The response is ignored; RoomWaiting learns the outcome from RoomScreen's next poll.
     */
    m.room("start", JSONObject().put("room", roomId))
}

/**
 * Entry from the online list; busy mates are listed but cannot be picked.
 */
private data class OnlineMate(val id: Int, val name: String, val avatar: String, val busy: Boolean)
