package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.tr
import org.json.JSONObject

/** Multiplayer room: polls the backend for the room state and shows the matching screen. */
@Composable
fun RoomScreen(vm: GameViewModel, roomId: Int, onExit: () -> Unit, onLobby: (String) -> Unit) {
    val state = remember { mutableStateOf<RoomState?>(null) }
    val gone = remember { mutableStateOf(false) }
    val quizReview = remember { mutableStateOf(false) }     // this player finished the round and waits for the rivals
    val reward = remember { mutableStateOf<Reward?>(null) } // battle settlement, fetched once the room is done
    val scope = rememberCoroutineScope()

    // Marks the room as active for the view model while this screen is shown. Leaving the screen
    // clears the flag and triggers settlement.
    DisposableEffect(Unit) {
        vm.inRoom = true
        vm.clearRoomInvite()
        onDispose {
            vm.inRoom = false
            vm.settleNow()
        }
    }

    // Polls once a second until the room reaches a final state. A null or unparsable response is
    // simply retried. A 404 stops polling and shows the closed-room message.
    LaunchedEffect(roomId) {
        while (true) {
            val resp = vm.room("state", JSONObject().put("room", roomId))
            if (resp?.code == 404) { gone.value = true; break }
            val rs = resp?.json?.let(::RoomState)
            if (rs != null) {
                state.value = rs
                if (rs.state == "done") {
                    val me = rs.me
                    // The reward is requested only once, and only if this user is in the player
                    // list. The loop stops on "done" even if no reward was fetched.
                    if (reward.value == null && me != null) {
                        // Quiz rooms always settle as won. Other kinds count as won if any listed
                        // player has the won flag.
                        val won = rs.playing.any { it.won } || (rs.kind == "quiz")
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
    // Once the player has finished the round, leaving no longer asks for confirmation.
    val playing = inGame && !quizReview.value
    var confirmLeave by remember { mutableStateOf(false) }
    fun leave() {
        // Leaving mid-game or from the lobby asks for confirmation first.
        if (playing || rs?.state == "lobby") confirmLeave = true else onExit()
    }

    BackHandler { leave() } // hardware back goes through the same leave path

    if (confirmLeave) {
        val toLobby = rs?.state == "lobby"
        AlertDialog(
            onDismissRequest = { confirmLeave = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmLeave = false
                    scope.launch {
                        // Waits for the leave call before exiting, so the room is left before
                        // navigation.
                        vm.leaveRoom(roomId)
                        onExit()
                    }
                }) { Text(tr("Выйти", "Шығу"), color = match, fontWeight = FontWeight.SemiBold) }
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

    // This is checked before the null-state spinner so that a 404 on the first poll still shows a
    // message instead of loading forever.
    if (gone.value) { RoomMessage("⚓", tr("Игры больше нет", "Ойын жоқ"), tr("Хозяин закрыл комнату.", "Бөлме иесі бөлмені жапты."), onExit); return }
    if (rs == null) { Box(Modifier.fillMaxSize().background(bg), Alignment.Center) { CircularProgressIndicator(color = accent) }; return }

    when (rs.state) {
        "cancelled" -> RoomMessage("🙅", tr("Игра отменена", "Ойын тоқтатылды"), tr("Хозяин отменил игру или соперник отказался.", "Бөлме иесі ойынды тоқтатты немесе қарсылас бас тартты."), onExit)
        "expired" -> RoomMessage("⌛", tr("Никто не ответил", "Ешкім жауап бермеді"), tr("Позови кого-нибудь ещё.", "Басқа біреуді шақыр."), onExit)
        "lobby" -> RoomWaiting(vm, roomId, rs) { leave() }
        "done" -> RoomResults(rs, reward.value, { onLobby(rs.kind) }, onExit)
        else -> when {
            rs.kind == "quiz" && playing ->
                BattleQuiz(vm, roomId, rs, { leave() }) { quizReview.value = true }
            rs.kind == "wordle" && playing -> {
                // An empty word shows the spinner until a later poll delivers the payload.
                val word = rs.j.optJSONObject("payload")?.optString("word").orEmpty()
                // An unknown or empty language code falls back to Russian.
                val lang = Lang.entries.firstOrNull { it.code == rs.lang } ?: Lang.RU
                val diff = Difficulty.of(rs.difficulty)
                if (word.isEmpty()) { Box(Modifier.fillMaxSize().background(bg), Alignment.Center) { CircularProgressIndicator(color = accent) } }
                else WordleScreen(vm, lang, diff, { scope.launch { vm.leaveRoom(roomId); onExit() } }, {}, DuelHooks(
                    word = word, strip = { DuelStrip(state.value) },
                    onFinish = { board -> scope.launch { vm.reportRoundResult(roomId, board) } },
                    onDone = { quizReview.value = true },
                ))
            }
            else -> RoomWaitOthers(rs)
        }
    }
}

/**
 * An empty list renders as "—". Nicknames are escaped before they go into the markup.
 */
private fun List<JSONObject>.top3Html(): String =
    takeIf { it.isNotEmpty() }?.joinToString("") { "<div>#${it.optInt("place")} ${esc(it.optString("nick"))} · ${it.optInt("score")}</div>" } ?: "—"

/* ---- Parsed room snapshot ---- */

class RoomPlayer(j: JSONObject) {
    val userId = j.optInt("user_id")
    val nick = j.optString("nick")
    val iq = j.optInt("iq", 100)
    val rating = j.optInt("rating", 0)
    val status = j.optString("status")           // lobby | joined | left | finished | cancelled
    val place = j.optInt("place")                // >0 once left
    val score = j.optInt("score", -1)            // <0 = hidden until game over
    val won = j.optBoolean("won", false)
    val ready = j.optBoolean("ready", false)
    val done = j.optBoolean("done", false)       // this player sealed their round
    val card = j.optInt("card", -1)              // splat's chosen card (-1 = hasn't picked yet)
}

class RoomState(val j: JSONObject) {
    val state = j.optString("state")
    val host = j.optBoolean("host")
    val kind = j.optString("kind")
    val stake = j.optInt("stake")
    val spent = j.optInt("spent", 0)
    val lang = j.optString("lang")
    /**
     * An empty or missing difficulty is treated as "easy".
     */
    val difficulty = j.optString("difficulty").ifEmpty { "easy" }
    val startsAt = j.optLong("starts_at", 0L)
    val players = j.optJSONArray("players")?.objects()?.map(::RoomPlayer).orEmpty()
    // When the server expires the room, as epoch millis.
    val expiresAtMs = j.optString("expires_at").takeIf { it.isNotBlank() }?.let { raw ->
        runCatching { Instant.parse(raw.replace(" ", "T") + "Z").toEpochMilli() }.getOrNull()
    }
    /**
     * This looks up the list on every access. It is null when "me" is absent or matches no player.
     */
    val me: RoomPlayer? get() = players.firstOrNull { it.userId == j.optInt("me", -1) }
    val playing: List<RoomPlayer> get() =
        // A kicked or (in lobby) refunded player shouldn't show while their slot is briefly left open.
        players.filter {
            when (state) {
                "lobby" -> it.status == "lobby" || it.status == "left"
                "done" -> it.status == "finished" || it.status == "left"
                else -> it.status == "joined" || it.status == "left"
            }
        }.sortedWith(compareByDescending<RoomPlayer> { it.score }.thenBy { if (it.place > 0) it.place else Int.MAX_VALUE })
}

// ---------- Live duel strip: both live rows(as in splat) ----------

@Composable
private fun DuelStrip(rs: RoomState?) {
    // Shows nothing when there is no snapshot or fewer than two active rows, so a single player
    // gets no strip.
    val rows = rs?.players?.filter { it.status == "joined" || it.status == "finished" } ?: return
    if (rows.size < 2) return
    Row(
        Modifier.fillMaxWidth().background(bg).padding(horizontal = 16.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        rows.forEach { p ->
            val flag = avatarOf(p.iq).flag.name
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp))
                    .background(if (p.userId == rs.j.optInt("me")) match else surface)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(flagRes(flag)), null, Modifier.size(18.dp), contentScale = ContentScale.Fit)
                Spacer(Modifier.width(5.dp))
                Text(
                    p.nick, style = Type.chrome, color = ink,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
                )
                // A score is shown only after that player has sealed their round. Until then an
                // ellipsis is shown.
                Text(if (p.done) "${p.score}" else "…", style = Type.match, color = accent)
            }
        }
    }
}
