package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.Shot
import kz.valdevik.game.data.randomFleet
import kz.valdevik.game.data.tr
import org.json.JSONArray
import org.json.JSONObject

// cell index -> shot result, as sent by the server
private fun shotsOf(o: JSONObject?): Map<Int, Shot> {
    // With no shots object there are no shots. Keys must be numeric cell indices, or toInt throws.
    if (o == null) return emptyMap()
    val map = HashMap<Int, Shot>()
    for (key in o.keys()) {
        // Any value other than "kill" or "hit" counts as a miss.
        map[key.toInt()] = when (o.optString(key)) {
            "kill" -> Shot.KILL
            "hit" -> Shot.HIT
            else -> Shot.MISS
        }
    }
    return map
}

// list of ships, each a list of cell indices
private fun shipsOf(a: JSONArray?): List<List<Int>> =
    if (a == null) emptyList()
    else List(a.length()) { i ->
        val ship = a.getJSONArray(i)
        List(ship.length()) { ship.getInt(it) }
    }

@Composable
fun SeaOnlineScreen(
    vm: GameViewModel,
    game: Int,
    onExit: () -> Unit,
    onLobby: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var state by remember { mutableStateOf<JSONObject?>(null) }
    // initial fleet for placing phase
    var localFleet by remember { mutableStateOf<List<List<Int>>>(randomFleet(Random)) }
    var reward by remember { mutableStateOf<Reward?>(null) }
    var lastReactTs by remember { mutableLongStateOf(0L) }
    var oppReaction by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var gone by remember { mutableStateOf(false) }

    DisposableEffect(Unit) {
        // The flag stays true only while this screen is composed, and any pending sea invite is
        // cleared on entry.
        vm.inSeaGame = true
        vm.clearSeaInvite()
        onDispose { vm.inSeaGame = false }
    }
    // poll the game state every second
    LaunchedEffect(game) {
        while (true) {
            val r = vm.sea("state", JSONObject().put("game", game))
            // A 404 means the game no longer exists on the server, so polling stops for good and
            // the ended-game screen replaces the board.
            if (r?.code == 404) { gone = true; break }
            val s = r?.json
            if (s != null) {
                state = s
                val ts = s.optLong("react_ts", 0L)
                val reaction = s.optString("opp_react", "")
                // optString turns a JSON null into the text "null", so that is skipped too.
                // Comparing react_ts means each reaction is shown once, even though every poll
                // repeats it.
                if (reaction.isNotEmpty() && reaction != "null" && ts > lastReactTs) {
                    lastReactTs = ts
                    oppReaction = reaction
                    // hide the opponent's reaction after a moment
                    scope.launch {
                        delay(2000)
                        oppReaction = null
                    }
                }
                val st = s.optString("state")
                if (st == "done") {
                    // Polling stops right after the first "done" state, and the reward is
                    // requested only while none is held yet.
                    if (reward == null) {
                        val won = s.optBoolean("won")
                        // killed is the number of opponent ships reported as sunk.
                        val killed = shipsOf(s.optJSONArray("opp_sunk")).size
                        reward = vm.finishSeaOnline(game, won, killed)
                    }
                    break
                }
            }
            // A failed request (null json) changes nothing and is simply retried on the next tick.
            delay(1000)
        }
    }

    if (gone) {
        Column(
            Modifier.fillMaxSize().background(Bg).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            Text("⚓", fontSize = 48.sp)
            Spacer(Modifier.height(8.dp))
            Text(
                tr("Партия закончилась", "Ойын аяқталды"),
                style = Type.title, textAlign = TextAlign.Center,
            )
            Text(
                tr("Соперник вышел из игры навсегда.", "Қарсылас ойыннан біржола шықты."),
                color = Muted, style = Type.body, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            PrimaryButton(
                tr("Новый соперник", "Жаңа қарсылас"),
                onClick = onLobby, modifier = Modifier.fillMaxWidth(),
            )
        }
        return
    }

    val s = state
    // state stays null until the first successful poll, so a spinner is shown meanwhile.
    if (s == null) {
        Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Accent)
        }
        return
    }

    val serverState = s.optString("state")
    val placed = s.optBoolean("placed", false)
    val opponent = s.optJSONObject("opponent")

    // A player who has placed ships waits until the server leaves "placing". Any state other than
    // placing or playing is treated as finished.
    val phase: String = when {
        serverState == "placing" && !placed -> "placing"
        serverState == "placing" -> "waiting"
        serverState == "playing" -> "playing"
        else -> "done"
    }

    // Until the server confirms placement, the board shows the unsent local fleet, which the
    // shuffle button can regenerate.
    val myShips = if (placed) shipsOf(s.optJSONArray("my_ships"))
        else localFleet

    val oppShots = shotsOf(s.optJSONObject("opp_shots"))

    // client-side sunk detection
    val mySunkLocal = myShips.filter { ship ->
        ship.all { cell ->
            val shot = oppShots[cell]
            // A ship counts as sunk only when every one of its cells was hit or killed. A ship
            // with no cells would count as sunk, because all() on an empty list is true.
            shot == Shot.HIT || shot == Shot.KILL
        }
    }

    val view = SeaView(
        phase,
        myShips,
        oppShots,
        mySunkLocal,
        shotsOf(s.optJSONObject("my_shots")),
        shipsOf(s.optJSONArray("opp_sunk")),
        s.optBoolean("my_turn", false),
        s.optInt("seconds", 0),
        s.optBoolean("won", false),
        opponent?.optString("name") ?: "",
        opponent?.optString("avatar", "🦊") ?: "🦊",
        oppReaction,
    )

    val finishReason = s.optString("reason")
    val note = when (finishReason) {
        "timeout" -> tr("Время хода вышло", "Жүріс уақыты бітті")
        "surrender" -> tr("Один из игроков сдался", "Ойыншылардың бірі берілді")
        else -> tr("Онлайн", "Онлайн")
    }

    SeaBattle(
        vm,
        view,
        tr("Морской бой", "Теңіз шайқасы"),
        note,
        reward,
        true,
        { localFleet = randomFleet(Random) },
        {
            // busy blocks a second placement or shot until the current request returns.
            if (!busy) {
                busy = true
                // The fleet is captured before launching, so a reshuffle during the request does
                // not change what gets sent.
                val fleet = localFleet
                scope.launch {
                    val ships = JSONArray(fleet.map { JSONArray(it) })
                    vm.sea("place", JSONObject().put("game", game).put("ships", ships))
                    busy = false
                }
            }
        },
        { idx: Int ->
            if (!busy && state?.optBoolean("my_turn") == true) {
                busy = true
                scope.launch {
                    vm.sea("shot", JSONObject().put("game", game).put("cell", idx))
                    busy = false
                }
            }
        },
        { kind: String -> scope.launch { vm.sea("react", JSONObject().put("game", game).put("kind", kind)) }; Unit },
        { scope.launch { vm.sea("surrender", JSONObject().put("game", game)); onExit() }; Unit },
        onLobby,
        onExit,
    )
}
