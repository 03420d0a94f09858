package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.howToSea
import kz.valdevik.game.data.tr
import org.json.JSONObject

// ────────────────────────── лобби: онлайн ──────────────────────────

@Composable
fun SeaLobby(vm: GameViewModel, onBack: () -> Unit, onBot: (Difficulty) -> Unit, onGame: (Int) -> Unit) {
    var players by remember { mutableStateOf<List<OnlinePlayer>?>(null) }
    var waiting by remember { mutableStateOf<Pair<Int, String>?>(null) }      // (gameId, name)
    var waitLeft by remember { mutableIntStateOf(60) }
    var message by remember { mutableStateOf<String?>(null) }
    var showDifficulty by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // System back goes through onBack as well, not the default back behaviour.
    BackHandler { onBack() }

    // Polls every 2 s: the online list while idle, the own invite while waiting for an answer.
    LaunchedEffect(waiting) {
        while (true) {
            // Local copy lets the compiler smart-cast the delegated state to non-null.
            val w = waiting
            if (w == null) {
                val j = vm.sea("online")?.json
                val arr = j?.optJSONArray("players")
                // A failed or malformed reply keeps the last list. Before any list has loaded it
                // becomes empty, so the spinner stops after the first attempt.
                players = if (j != null && arr != null) {
                    List(arr.length()) { i ->
                        val o = arr.getJSONObject(i)
                        OnlinePlayer(o.optInt("id"), o.optString("name"), o.optString("avatar", "🦊"), o.optBoolean("busy"))
                    }
                } else players ?: emptyList()
            } else {
                val o = vm.sea("poll")?.json?.optJSONObject("my_invite")
                // Only the invite for the game this screen is waiting on counts. A leftover invite
                // with another id is ignored.
                if (o != null && o.optInt("game") == w.first) {
                    when (o.optString("state")) {
                        "placing", "playing" -> { waiting = null; onGame(w.first); return@LaunchedEffect }
                        "declined" -> { waiting = null; message = tr("${w.second} отказался(-ась) от боя.", "${w.second} шайқастан бас тартты.") }
                        "expired" -> { waiting = null; message = tr("${w.second} не ответил(-а) вовремя.", "${w.second} уақытында жауап бермеді.") }
                    }
                }
                // Counts down in step with the 2 s delay and stops at 0. Reaching 0 does not end
                // the wait. Only a server state of declined or expired clears it.
                waitLeft = (waitLeft - 2).coerceAtLeast(0)
            }
            delay(2000)
        }
    }

    if (showDifficulty) {
        // The choice is stored before closing the dialog and starting the bot game.
        DifficultyDialog(tr("С компьютером", "Компьютермен"), vm.difficulty, ::seaReward, { vm.chooseDifficulty(it); showDifficulty = false; onBot(it) }, { showDifficulty = false }, howToSea())
    }
    message?.let { msg ->
        AlertDialog(onDismissRequest = { message = null }, confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            text = { Text(msg, style = Type.body) }, containerColor = Color.White)
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(tr("Морской бой", "Теңіз шайқасы"), onBack, right = { EnergyChip(vm) { } })
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            Text(tr("Поле 10×10, флот из 10 кораблей. Попал — стреляешь ещё раз. Кто первым потопит весь флот, тот победил.",
                "10×10 алаң, 10 кемеден тұратын флот. Тигізсең — тағы атасың. Бүкіл флотты бірінші батырған жеңеді."),
                color = Muted, style = Type.small, modifier = Modifier.padding(start = 4.dp, bottom = 16.dp))

            PrimaryButton(tr("Играть с компьютером", "Компьютермен ойнау"), Modifier.fillMaxWidth()) { showDifficulty = true }
            Text(tr("Стоит одну молнию.", "Бір найзағай тұрады."), color = Muted, style = Type.caption, modifier = Modifier.padding(start = 4.dp, top = 6.dp))

            Text(tr("Кто сейчас в игре", "Қазір ойында кім бар"), style = Type.heading, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 4.dp))
            Text(tr("Вызов придёт, если у соперника открыта игра. Онлайн-бой бесплатный.",
                "Қарсыласыңда ойын ашық болса, шақыру жетеді. Онлайн шайқас тегін."),
                color = Muted, style = Type.small, modifier = Modifier.padding(start = 4.dp, bottom = 12.dp))

            val w = waiting
            when {
                w != null -> Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Surface).padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Accent, modifier = Modifier.size(32.dp))
                    Spacer(Modifier.height(10.dp))
                    Text(tr("Ждём ответа: ${w.second}", "Жауап күтудеміз: ${w.second}"), style = Type.bodyStrong)
                    // Pads to two digits, so 8 seconds shows "0:08".
                    Text("0:${waitLeft.toString().padStart(2, '0')}", style = Type.small.merge(tabular), color = Muted)
                    Spacer(Modifier.height(10.dp))
                    SecondaryButton(tr("Отменить вызов", "Шақыруды болдырмау"), onClick = {
                        scope.launch {
                            vm.sea("cancel", JSONObject().put("game_id", w.first))
                            // Cleared once the cancel request returns, whatever its result, which
                            // restarts the loop in list mode.
                            waiting = null
                        }
                    })
                }
                // Null means no list has arrived yet. This branch must come before the empty
                // check, which is also true for null.
                players == null -> CircularProgressIndicator(color = Accent, modifier = Modifier.padding(16.dp).size(28.dp))
                players.isNullOrEmpty() -> Text(tr("Сейчас никого нет в сети. Сыграй с компьютером или позови друга открыть игру.",
                    "Қазір желіде ешкім жоқ. Компьютермен ойна немесе досыңды ойынды ашуға шақыр."),
                    color = Muted, style = Type.small, modifier = Modifier.padding(start = 4.dp))
                else -> players!!.forEach { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(RoundedCornerShape(16.dp)).background(Surface).padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box {
                            AvatarBubble(p.avatar, 44.dp)
                            Box(
                                Modifier.align(Alignment.BottomEnd).size(12.dp).clip(CircleShape)
                                    .background(if (p.busy) Coin else Success)
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(p.name, style = Type.bodyStrong)
                            Text(if (p.busy) tr("Сейчас в бою", "Қазір шайқаста") else tr("В сети", "Желіде"), color = Muted, style = Type.caption)
                        }
                        // Players already in a battle get no challenge button.
                        if (!p.busy) {
                            SecondaryButton(tr("Вызвать", "Шақыру"), onClick = {
                                scope.launch {
                                    val r = vm.sea("challenge", JSONObject().put("to_user_id", p.userId))
                                    when {
                                        // A missing game id falls back to 0. The countdown
                                        // restarts at 60 for each new challenge.
                                        r?.ok == true -> { waiting = (r.json?.optInt("game") ?: 0) to p.name; waitLeft = 60 }
                                        r?.json?.optString("code") == "NEED_ENERGY" ->
                                            vm.notice = Notice(EnergyFull, tr("Не хватает молний", "Найзағай жетіспейді"),
                                                tr("Один бой стоит одну молнию.", "Бір шайқас бір найзағайға түседі."))
                                        else -> message = tr("Не удалось позвать. Проверь связь.", "Шақыру өтпеді. Байланысты тексер.")
                                    }
                                }
                            })
                        }
                    }
                }
            }
            Spacer(Modifier.height(120.dp))
        }
    }
}

fun cellName(cell: Int): String {
    // Maps a board index to a label: column letter from cell % 10, row from cell / 10 + 1. For
    // example, 23 gives index 3, "Г", and row 3, so "Г3". Meant for 0..99. A negative cell gives a
    // negative index and throws.
    val letter = "АБВГДЕЖЗИК"[cell % 10]
    return "$letter${cell / 10 + 1}"
}
