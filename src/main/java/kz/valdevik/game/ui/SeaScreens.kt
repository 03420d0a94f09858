/*
 * Builds the Compose screens for a 10×10 sea battle: a lobby that lists online players and tracks
 * an outgoing challenge, a bot match run entirely on the device, and an online match driven by
 * polling the server. Both match types reduce their state to a SeaView snapshot that SeaBattle
 * renders, and SeaBattle reports taps and button presses back through callbacks, so the rules live
 * in the callers. SeaGrid lays out labels and one Canvas per board, and drawGridContent with
 * drawShip paints everything from cell indices 0..99, where a cell is row * 10 + column. Server
 * exchanges all go through vm.sea with an action name and a JSONObject, and the suspend helpers at
 * the end write their outcome into MutableState objects owned by the composables.
 */
package kz.valdevik.game.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.GameViewModel.SeaInvite
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.SeaBoard
import kz.valdevik.game.data.SeaBot
import kz.valdevik.game.data.Shot
import kz.valdevik.game.data.around
import kz.valdevik.game.data.howToSea
import kz.valdevik.game.data.randomFleet
import kz.valdevik.game.data.tr
import org.json.JSONArray
import org.json.JSONObject

/**
 * Column labels, one character per grid column; cellName indexes it with cell % 10 and SeaGrid
 * draws every character as a header, so it has to hold exactly 10 characters to match the board.
 */
private const val LETTERS = "АБВГДЕЖЗИК"
private val Water = Color(0xFFDDEFF7)
/**
 * Used at 35% alpha for the small dots drawGridContent puts on free cells around sunk ships.
 */
private val ShipColor = Color(0xFF5F7FA0)
/**
 * Red of the cross on hit cells and of the aiming reticle drawn around the pending cell.
 */
private val HitColor = Color(0xFFE5483C)
/**
 * Target colour that shipTint blends 72% toward when a ship is drawn as destroyed.
 */
private val KillColor = Color(0xFF8E1F17)

/**
 * Emoji offered as reaction buttons in online play; the chosen string goes unchanged to onReact
 * and from there to sendReact.
 */
private val REACTIONS = listOf("👍", "😮", "😅", "🔥", "🤝")

/**
 * Maps each Difficulty to a one-line description in the current language through tr; SeaLobby
 * passes it as a function reference to DifficultyDialog. Because the when is an expression, every
 * Difficulty value needs a branch here or this stops compiling.
 */
fun botHint(d: Difficulty) = when (d) {
    Difficulty.EASY -> tr("Компьютер стреляет наугад", "Компьютер кездейсоқ атады")
    Difficulty.MEDIUM -> tr("Добивает раненые корабли", "Жараланған кемелерді түбіне жеткізеді")
    Difficulty.HARD -> tr("Ищет корабли по схеме и добивает", "Кемелерді жүйемен іздеп, түбіне жеткізеді")
}

// ────────────────────────── лобби: онлайн ──────────────────────────

@Composable
fun SeaLobby(vm: GameViewModel, onBack: () -> Unit, onBot: (Difficulty) -> Unit, onOpen: (Int) -> Unit) {
    // Stays null until the first poll completes, which is what shows the spinner below; a poll
    // without a players array keeps the previous list, or turns null into an empty list so the
    // lobby stops spinning.
    var players by remember { mutableStateOf<List<OnlinePlayer>?>(null) }
    // Held as a MutableState object, not only through the delegate, so sendSeaChallenge and
    // cancelSeaLobbyWait can write it from a coroutine. A non-null value holds the challenged game
    // id and the opponent's name and switches both the screen and the polling loop into waiting
    // mode.
    val waitingState = remember { mutableStateOf<Pair<Int, String>?>(null) }
    var waiting by waitingState      // (gameId, name)
    // Seconds shown on the waiting countdown; sendSeaChallenge resets it to 60 and each poll cycle
    // subtracts 2. Reaching 0 does not end the wait on its own; only the server's declined or
    // expired state, a start, or the cancel button clears waiting.
    val waitLeftState = remember { mutableIntStateOf(60) }
    var waitLeft by waitLeftState
    // A non-null text opens the AlertDialog below; the poll loop sets it on decline or expiry,
    // sendSeaChallenge sets it on errors, and dismissing clears it.
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // Opens the difficulty dialog for a bot match.
    var showDifficulty by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    BackHandler { onBack() }

    // Polls every 2 s: the online list while idle, the own invite while waiting for an answer.
    LaunchedEffect(waiting) {
        // The effect is keyed on waiting, so sending or clearing a challenge cancels this loop and
        // starts a fresh one in the other mode; otherwise it only stops when the lobby leaves
        // composition or after the game opens.
        while (true) {
            // Read once per cycle into a local so the branch choice and the game id comparison see
            // the same value.
            val w = waiting
            if (w == null) {
                // When the call yields no json or the json has no players array, the else branch
                // below keeps the last list.
                val j = vm.sea("online")?.json
                val arr = j?.optJSONArray("players")
                // Each array entry becomes an OnlinePlayer; missing fields fall back through the
                // opt* defaults to id 0, an empty name, the fox avatar and busy false.
                players = if (j != null && arr != null) {
                    List(arr.length()) { i ->
                        val o = arr.getJSONObject(i)
                        OnlinePlayer(o.optInt("id"), o.optString("name"), o.optString("avatar", "🦊"), o.optBoolean("busy"))
                    }
                } else players ?: emptyList()
            } else {
                // Only the my_invite object is read, and only when its game matches the id this
                // lobby waits on, so an invite for some other game never changes the wait.
                val o = vm.sea("poll")?.json?.optJSONObject("my_invite")
                if (o != null && o.optInt("game") == w.first) {
                    // placing or playing means the opponent accepted: the wait is cleared, onOpen
                    // gets the game id and the effect returns so no further poll runs. declined
                    // and expired clear the wait with a message naming the opponent; any other
                    // state keeps waiting.
                    when (o.optString("state")) {
                        "placing", "playing" -> { waiting = null; onOpen(w.first); return@LaunchedEffect }
                        "declined" -> { waiting = null; message = tr("${w.second} отказался(-ась) от боя.", "${w.second} шайқастан бас тартты.") }
                        "expired" -> { waiting = null; message = tr("${w.second} не ответил(-а) вовремя.", "${w.second} уақытында жауап бермеді.") }
                    }
                }
                // Counts down by the 2 s poll interval, e.g. 60, 58, 56 and so on, reaching 0
                // after 30 cycles and staying there because of coerceAtLeast.
                waitLeft = (waitLeft - 2).coerceAtLeast(0)
            }
            delay(2000)
        }
    }

    // Choosing a level stores it in the view model, closes the dialog and starts the bot match
    // through onBot; dismissing only closes the dialog.
    if (showDifficulty) {
        DifficultyDialog(tr("С компьютером", "Компьютермен"), vm.difficulty, ::botHint, { vm.chooseDifficulty(it); showDifficulty = false; onBot(it) }, { showDifficulty = false }, howToSea())
    }
    // One dialog for every lobby message; OK and an outside tap both set message back to null.
    message?.let { msg ->
        AlertDialog(onDismissRequest = { message = null }, confirmButton = { TextButton(onClick = { message = null }) { Text("OK") } },
            text = { Text(msg, style = Type.body) }, containerColor = Color.White)
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(tr("Морской бой", "Теңіз шайқасы"), onBack, actions = { EnergyChip(vm) { } })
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

            // Copied into a val so the smart cast to non-null holds inside the branch and its
            // lambdas, which a delegated var does not allow.
            val w = waiting
            when {
                w != null -> Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Surface).padding(18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = Accent, modifier = Modifier.size(32.dp))
                    Spacer(Modifier.height(10.dp))
                    Text(tr("Ждём ответа: ${w.second}", "Жауап күтудеміз: ${w.second}"), style = Type.bodyStrong)
                    // Minutes are always printed as 0 and seconds padded to two digits, e.g. 4
                    // becomes "0:04".
                    Text("0:${waitLeft.toString().padStart(2, '0')}", style = Type.small.merge(tabular), color = Muted)
                    Spacer(Modifier.height(10.dp))
                    // Cancelling runs in the composition's scope; waiting clears only after the
                    // server call returns, so the spinner stays until then.
                    SecondaryButton(tr("Отменить вызов", "Шақыруды болдырмау"), onClick = {
                        scope.launch { cancelSeaLobbyWait(vm, w, waitingState) }
                    })
                }
                // null means no poll has finished yet.
                players == null -> CircularProgressIndicator(color = Accent, modifier = Modifier.padding(16.dp).size(28.dp))
                // Null was taken by the branch above, so this matches an empty list, including the
                // one set after a first poll that failed; the else that follows can therefore use
                // players!!.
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
                            // Status dot on the avatar corner: Coin colour for busy players,
                            // Success for free ones.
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
                        // Busy players get no challenge button; if a listed player became busy
                        // since the last poll, the server's 409 is turned into a message by
                        // sendSeaChallenge.
                        if (!p.busy) {
                            SecondaryButton(tr("Вызвать", "Шақыру"), onClick = {
                                scope.launch { sendSeaChallenge(vm, p, waitLeftState, waitingState, messageState) }
                            })
                        }
                    }
                }
            }
            Spacer(Modifier.height(120.dp))
        }
    }
}

/**
 * Builds a label from the column letter and the 1-based row, e.g. cell 37 gives column 7, so
 * LETTERS[7], and row 37 / 10 + 1 = 4. Expects cells 0..99; a negative cell makes the letter index
 * negative and throws.
 */
fun cellName(cell: Int): String {
    val letter = LETTERS[cell % 10]
    return "$letter${cell / 10 + 1}"
}

// ── a grid: optionally bind your fleet, paint hits/misses, sink flash; tap = fire
@Composable
private fun SeaGrid(ships: List<List<Int>>?, shots: Map<Int, Shot>, sunk: List<List<Int>>,
            sizeDp: Dp, onFire: ((Int) -> Unit)? = null) {
    // gap is the 7% of the width taken by the letter row and the number column, and the rest is
    // the 10×10 board; for sizeDp 360 that is gap 25.2, grid 334.8 and cell 33.48 dp.
    val gap = sizeDp * 0.07f; val grid = sizeDp - gap; val cell = grid / 10
    // Label font follows the cell size within 8..13 sp: a 33.48 dp cell gives 14.06, clamped to
    // 13, and a 16 dp cell gives 6.72, raised to 8.
    val labelSize = (cell.value * 0.42f).coerceIn(8f, 13f).sp
    // Recomputed only when the sunk list changes; these cells are drawn as dots and refused as tap
    // targets.
    val around = remember(sunk) { sunk.flatMap { around(it) }.toSet() }          // bomb ring around ships
    // Every cell of every sunk ship, which drawGridContent uses to draw a ship as destroyed.
    val sunkCells = remember(sunk) { sunk.flatten().toSet() }
    val haptic = LocalHapticFeedback.current
    // ── shot feedback: every new mark flashes + (on a hit) sparks + a haptic tap — not just your own ──
    var pending by remember { mutableIntStateOf(-1) }                  // my own just-fired cell…(gold glowing cursor)
    // …cleared once a mark lands on it, or ~4s after the aim pulse
    val pulse = remember { Animatable(0f) }
    // Restarts whenever pending changes: it snaps the pulse back, plays it over 320 ms, then
    // clears pending after a further 4 s. Clearing pending relaunches the effect with -1, which
    // returns at once.
    LaunchedEffect(pending) {
        if (pending < 0) return@LaunchedEffect
        pulse.snapTo(0f); pulse.animateTo(1f, tween(320))
        kotlinx.coroutines.delay(4000); pending = -1
    }
    var fxCell by remember { mutableIntStateOf(-1) }                   // the most recently shot cell
    var fxHit by remember { mutableStateOf(false) }                    // was that shot a hit?
    val fx = remember { Animatable(1f) }                               // 0→1 reveal/burst of the latest shot
    // Starts as the keys of the first map, so marks present on first composition never animate;
    // only cells added later get a flash.
    var known by remember { mutableStateOf(shots.keys) }               // shots we've already animated
    // LaunchedEffect compares its key by equality, so the effect reruns when the map's content
    // changes; subtracting the known keys yields the cells that appeared since the last run.
    LaunchedEffect(shots) {
        val fresh = shots.keys - known; known = shots.keys
        // Only one new cell animates; when several marks arrive in one update, as a poll can
        // bring, the others appear without a flash.
        val c = fresh.firstOrNull() ?: return@LaunchedEffect
        if (c == pending) pending = -1                                  // a mark landed on my pending tap → un-arm
        // HIT and KILL both count as a hit for the burst and the haptic; MISS gets the splash.
        fxCell = c; fxHit = shots[c] != Shot.MISS
        if (fxHit) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Snapping to 0 restarts the effect even mid-animation; drawGridContent draws it only
        // while fx is below 1, so the initial value 1 shows nothing.
        fx.snapTo(0f); fx.animateTo(1f, tween(if (fxHit) 700 else 600))
    }
    Column(Modifier.width(sizeDp)) {
        // Header row: a gap-wide empty corner, then one gap-tall box per column letter.
        Row(Modifier) {
            Spacer(Modifier.width(gap))
            LETTERS.forEach { c -> Box(Modifier.size(cell, gap), Alignment.Center) {
                Text(c.toString(), color = muted, fontSize = labelSize, fontWeight = FontWeight.Bold, fontFamily = golos) } }
        }
        Row(Modifier) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Row numbers 1 to 10, each box as tall as one cell so they line up with the
                // canvas rows.
                repeat(10) { r ->
                    Box(Modifier.size(gap, cell), Alignment.Center) {
                        Text("${r + 1}", color = muted, fontSize = labelSize, fontWeight = FontWeight.Bold,
                             fontFamily = golos, style = tabular) } }
            }
            // A single canvas, layered below; taps hit-test by position.
            val seaTap = Modifier.size(grid).clip(RoundedCornerShape(8.dp))
                .then(if (onFire != null) Modifier.pointerInput(onFire, shots, around) {
                    // The pointerInput block is keyed on onFire, shots and around, so it restarts
                    // with their current values; pending is read through its state delegate and is
                    // always current.
                    detectTapGestures { off ->
                        val cw = size.width / 10; val ch = size.height / 10
                        // A tap maps to a cell by dividing its position by one tenth of the canvas
                        // size; coerceIn keeps a tap on the far edge inside 0..9. On a 300 px
                        // canvas, a tap at (95, 212) gives col 3, row 7 and cell 73.
                        val col = (off.x / cw).toInt().coerceIn(0, 9); val row = (off.y / ch).toInt().coerceIn(0, 9)
                        val c = row * 10 + col
                        // Taps on cells already marked, on cells next to a sunk ship, or on the
                        // cell still awaiting its result do nothing, so a double tap cannot fire
                        // twice at one cell.
                        if (c !in shots && c !in around && c != pending) {      // tap only cells still free —
                            // pending is set before onFire so the reticle shows at once, before
                            // the board or the server answers.
                            pending = c; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)   // aim (gold reticle)
                            onFire(c)                                           // `pending` clears once that mark lands
                        }
                    } } else Modifier)
            // A non-null onFire marks the opponent board, so the description tells screen readers
            // whether the grid accepts taps; ships.orEmpty() lets the caller pass null for a board
            // with no visible ships.
            Canvas(modifier = seaTap.semantics { contentDescription = if (onFire != null) tr("Поле соперника, выбери клетку", "Қарсылас алаңы, ұяшықты таңда") else tr("Поле", "Алаң") },
                onDraw = { drawGridContent(ships.orEmpty(), shots, around, pulse, fx, sunkCells, pending, fxCell, fxHit) })
        }
    }
}

// Draws a ship of the given length in cells; the tint depends on whether the ship is dead.
private fun DrawScope.drawShip(
    variant: Int, center: Offset, cellSize: Float, vertical: Boolean, dead: Boolean,
) {
    // Every ship is built along the x axis around center and rotated 90° about that same point
    // when vertical, so one drawing serves both orientations. variant sets the length in cells and
    // the style: 1, 2 and 3 have their own shapes and any other value gets the largest one. All
    // colours pass through shipTint, and each style draws a shadow copy offset down and right
    // before its hull.
    val shadow = Color.Black.copy(alpha = 0.13f)
    withTransform({ rotate(if (vertical) 90f else 0f, pivot = center) }) {
        // For variant 3 with 30 px cells, len is 90 and, with center.x at 150, start is 105 and
        // end 195.
        val len = cellSize * variant
        val start = center.x - len / 2f
        val end = center.x + len / 2f
        val midY = center.y
        when (variant) {
            1 -> {
                // Патруль: спасательный круг
                val r = cellSize * 0.32f
                drawCircle(shadow, r, center + Offset(cellSize * 0.03f, cellSize * 0.05f), style = Stroke(cellSize * 0.16f))
                drawCircle(shipTint(Color.White, dead), r, center, style = Stroke(cellSize * 0.16f))
                val ringC = shipTint(Color(0xFFE5483C), dead)
                // Four 40° arcs, 90° apart and starting at 25°, painted over the white ring.
                repeat(4) { i ->
                    drawArc(
                        ringC, i * 90f + 25f, 40f, useCenter = false,
                        topLeft = center - Offset(r, r), size = Size(r * 2, r * 2),
                        style = Stroke(cellSize * 0.16f),
                    )
                }
                // Thin dark edges at the outer and inner rims, r plus and minus half the ring
                // stroke.
                drawCircle(Color.Black.copy(alpha = 0.18f), r + cellSize * 0.16f / 2, center, style = Stroke(cellSize * 0.02f))
                drawCircle(Color.Black.copy(alpha = 0.18f), r - cellSize * 0.16f / 2, center, style = Stroke(cellSize * 0.02f))
            }
            2 -> {
                // Эсминец: лодка с вёслами
                val bulb = cellSize * 0.1f
                // Hull is a lens of two quadratic curves from one bulb in at the bow to one bulb
                // in at the stern; the bridge is a smaller lens inset by 2.4 bulbs with lower
                // control points.
                val hull = Path().apply {
                    moveTo(start + bulb, midY)
                    quadraticBezierTo(center.x, midY - cellSize * 0.72f, end - bulb, midY)
                    quadraticBezierTo(center.x, midY + cellSize * 0.72f, start + bulb, midY)
                    close()
                }
                val bridge = Path().apply {
                    moveTo(start + bulb * 2.4f, midY)
                    quadraticBezierTo(center.x, midY - cellSize * 0.54f, end - bulb * 2.4f, midY)
                    quadraticBezierTo(center.x, midY + cellSize * 0.54f, start + bulb * 2.4f, midY)
                    close()
                }
                val stripe = shipTint(Color(0xFF8A5528), dead)
                // Oars are drawn before the hull so the hull covers their inner ends.
                drawLine(stripe, Offset(center.x + bulb, midY - cellSize * 0.18f), Offset(center.x - cellSize * 0.3f, midY - cellSize * 0.46f), cellSize * 0.06f, StrokeCap.Round)
                drawLine(stripe, Offset(center.x + bulb, midY + cellSize * 0.18f), Offset(center.x - cellSize * 0.3f, midY + cellSize * 0.46f), cellSize * 0.06f, StrokeCap.Round)
                translate(cellSize * 0.03f, cellSize * 0.05f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFFB9783F), dead))
                drawPath(bridge, shipTint(Color(0xFFE2AE72), dead))
                // Two short cross strokes 0.32 cell either side of the centre.
                listOf(-0.32f, 0.32f).forEach { f ->
                    val x = center.x + cellSize * f
                    drawLine(stripe, Offset(x, midY - cellSize * 0.2f), Offset(x, midY + cellSize * 0.2f), cellSize * 0.09f, StrokeCap.Round)
                }
            }
            3 -> {
                // Крейсер: белый корпус с рубкой
                val bulb = cellSize * 0.1f
                // Flat sides run to 32% of the length before the end, then two curves meet in a
                // point one bulb short of the end.
                val hull = Path().apply {
                    moveTo(start + bulb, midY - cellSize * 0.32f)
                    lineTo(end - len * 0.32f, midY - cellSize * 0.32f)
                    quadraticBezierTo(end - bulb * 1.5f, midY - cellSize * 0.32f * 0.8f, end - bulb, midY)
                    quadraticBezierTo(end - bulb * 1.5f, midY + cellSize * 0.32f * 0.8f, end - len * 0.32f, midY + cellSize * 0.32f)
                    lineTo(start + bulb, midY + cellSize * 0.32f)
                    close()
                }
                // блок на корме
                drawRoundRect(shipTint(Color(0xFF3A4656), dead), Offset(start + cellSize * 0.02f, midY - cellSize * 0.12f), Size(cellSize * 0.14f, cellSize * 0.24f), cornerRadius = CornerRadius(cellSize * 0.05f))
                // Shadow, white fill and blue outline are drawn in that order over the stern
                // block.
                translate(cellSize * 0.03f, cellSize * 0.05f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFFF7F9FB), dead))
                drawPath(hull, shipTint(Color(0xFF1D5F86), dead), style = Stroke(cellSize * 0.06f))
                // полоса вдоль палубы
                drawLine(shipTint(Color(0xFFE5483C), dead), Offset(start + bulb * 2f, midY), Offset(center.x - len * 0.12f, midY), cellSize * 0.07f, StrokeCap.Round)
                // рубка с окном
                val bw = len * 0.3f
                // The cabin starts 35% of its width left of centre; the window sits 62% across it.
                val db = cellSize * 0.06f
                drawRoundRect(shipTint(Color(0xFF2C3E57), dead), Offset(center.x - bw * 0.35f, midY - cellSize * 0.32f * 0.62f), Size(bw, cellSize * 0.32f * 1.24f), cornerRadius = CornerRadius(cellSize * 0.12f))
                drawRoundRect(shipTint(Color(0xFF8CC3E3), dead), Offset(center.x - bw * 0.35f + bw * 0.62f, midY - cellSize * 0.32f * 0.48f), Size(bw * 0.24f, cellSize * 0.32f * 0.96f), cornerRadius = CornerRadius(db))
            }
            else -> {
                // Линкор: корпус с надстройкой и орудийными башнями
                val bow = cellSize * 0.08f
                // Rounded at the stern through curves from start + bow and tapered at the bow from
                // 22% of the length before the end.
                val hull = Path().apply {
                    moveTo(start + bow + cellSize * 0.36f * 0.4f, midY - cellSize * 0.36f)
                    lineTo(end - len * 0.22f, midY - cellSize * 0.36f)
                    quadraticBezierTo(end - bow * 1.2f, midY - cellSize * 0.18f, end - bow, midY)
                    quadraticBezierTo(end - bow * 1.2f, midY + cellSize * 0.18f, end - len * 0.22f, midY + cellSize * 0.36f)
                    lineTo(start + bow + cellSize * 0.36f * 0.4f, midY + cellSize * 0.36f)
                    quadraticBezierTo(start + bow, midY + cellSize * 0.36f, start + bow, midY)
                    quadraticBezierTo(start + bow, midY - cellSize * 0.36f, start + bow + cellSize * 0.36f * 0.4f, midY - cellSize * 0.36f)
                    close()
                }
                translate(cellSize * 0.03f, cellSize * 0.06f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFF6E7F91), dead))
                drawPath(hull, shipTint(Color(0xFF475668), dead), style = Stroke(cellSize * 0.05f))
                // надстройка
                val tw = len * 0.24f
                // Puts the superstructure a little left of centre, 45% of its width.
                val tx = center.x - tw * 0.45f
                drawRoundRect(
                    shipTint(Color(0xFFA3B1BF), dead),
                    Offset(tx, midY - cellSize * 0.36f * 0.62f),
                    Size(tw, cellSize * 0.36f * 1.24f), cornerRadius = CornerRadius(bow),
                )
                drawRoundRect(
                    shipTint(Color(0xFF2C3E57), dead),
                    Offset(tx + tw * 0.78f, midY - cellSize * 0.36f * 0.45f),
                    Size(tw * 0.12f, cellSize * 0.36f * 0.9f), cornerRadius = CornerRadius(cellSize * 0.03f),
                )
                // Dark disc with a red outline on the superstructure.
                drawCircle(shipTint(Color(0xFF3A4656), dead), cellSize * 0.36f * 0.34f, Offset(tx + tw * 0.28f, midY))
                drawCircle(shipTint(Color(0xFFE5483C), dead), cellSize * 0.36f * 0.34f, Offset(tx + tw * 0.28f, midY), style = Stroke(cellSize * 0.04f))
                // две башни с орудиями
                val gun = shipTint(Color(0xFF3A4656), dead)
                // Fore turret 30% of the length back from the bow and aft turret 20% in from the
                // stern; each barrel of 0.42 cell points outward and reuses bow as its stroke
                // width.
                val fore = Offset(end - len * 0.3f, midY)
                val aft = Offset(start + len * 0.2f, midY)
                drawLine(gun, fore, fore + Offset(cellSize * 0.42f, 0f), bow, StrokeCap.Round)
                drawLine(gun, aft, aft - Offset(cellSize * 0.42f, 0f), bow, StrokeCap.Round)
                drawCircle(shipTint(Color(0xFF52606F), dead), cellSize * 0.18f, fore)
                drawCircle(shipTint(Color(0xFF52606F), dead), cellSize * 0.18f, aft)
            }
        }
    }
}

// ──────────────────────────────────────────────────────────────────────────────
// Ships legend
// ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun ShipLegend() {
    // Each entry is drawShip variant, label and how many of that kind are listed; the counts 4 + 3
    // + 2 + 1 add up to 10 ships.
    val ships = listOf(
        Triple(1, tr("Круг", "Шеңбер"), 4),
        Triple(2, tr("Лодка", "Қайық"), 3),
        Triple(3, tr("Катер", "Катер"), 2),
        Triple(4, tr("Крейсер", "Крейсер"), 1),
    )
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Bottom,
    ) {
        for ((n, label, count) in ships) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // The canvas is n × 16 dp wide and 16 dp tall, so one cell equals the height and
                // drawShip centres a live horizontal ship in it.
                Canvas(Modifier.size(width = (n * 16).dp, height = 16.dp)) {
                    drawShip(n, center, size.height, false, false)
                }
                Spacer(Modifier.height(4.dp))
                Text("$label ×$count", color = muted, style = Type.caption)
            }
        }
    }
}

/** Экран морского боя: расстановка флота, ожидание соперника, бой по ходам и итог. */
@Composable
private fun SeaBattle(vm: GameViewModel, view: SeaView, title: String, subtitle: String,
    reward: Reward?, online: Boolean,
    onShuffle: () -> Unit, onReady: () -> Unit, onShoot: (Int) -> Unit,
    onReact: (String) -> Unit, onSurrender: () -> Unit, onAgain: () -> Unit, onExit: () -> Unit) {
    // Opens the surrender confirmation.
    var confirm by remember { mutableStateOf(false) }
    // Every phase except done counts as in game, so back and the header arrow ask to surrender
    // instead of leaving.
    val inGame = view.phase == "playing" || view.phase == "placing" || view.phase == "waiting"
    // Системная «назад» во время боя открывает подтверждение сдачи.
    BackHandler { if (inGame) confirm = true else onExit() }
    // Confirming calls onSurrender: the bot round records a loss and exits, the online screen
    // sends cancel and goes back.
    if (confirm) {
        AlertDialog(onDismissRequest = { confirm = false },
            title = { Text(tr("Сдаться?", "Берілесің бе?"), style = Type.title) },
            text = { Text(tr("Бой будет засчитан как поражение.", "Шайқас жеңіліс деп есептеледі."), style = Type.body) },
            confirmButton = { TextButton({ confirm = false; onSurrender() }) { Text(tr("Сдаться", "Берілу")) } },
            dismissButton = { TextButton({ confirm = false }) { Text(tr("Отмена", "Бас тарту")) } },
            containerColor = Color.White
        )
    }
    // Результат боя — модальное окно с призом.
    var showResult by remember(view.phase == "done") { mutableStateOf(view.phase == "done") }
    // Remembered with the done flag as key, so it resets to true each time the phase enters done
    // and to false when it leaves; dismissing hides it until the next time.
    if (showResult) {
        AlertDialog(onDismissRequest = { showResult = false },
            icon = { Text(if (view.won) "🏆" else "⚓", fontSize = 48.sp) },
            title = { Text(if (view.won) tr("Победа!", "Жеңіс!") else tr("Поражение", "Жеңіліс"), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style = Type.title) },
            text = {
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The loss text counts sunk opponent ships against a fleet of 10.
                    Text(if (view.won) tr("Весь флот соперника на дне!", "Қарсыластың бүкіл флоты батты!")
                         else tr("Потоплено кораблей соперника: ${view.oppSunk.size} из 10",
                                   "Батырылған кеме: 10 ішінен ${view.oppSunk.size}"),
                        style = Type.body, textAlign = TextAlign.Center)
                    reward?.let {
                        Spacer(Modifier.height(12.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp)
                            Text(" +${it.coins}", style = Type.title.merge(tabular))
                            if (it.gems > 0) { Spacer(Modifier.width(16.dp))
                                GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp)
                                Text(" +${it.gems}", style = Type.title.merge(tabular)) }
                        }
                    }
                }
            },
            confirmButton = { Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each button hides the dialog before acting; the last one only hides it so the
                // final boards stay in view.
                PrimaryButton(if (online) tr("Новый соперник", "Жаңа қарсылас") else tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth()) { showResult = false; onAgain() }
                SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth()) { showResult = false; onExit() }
                TextButton({ showResult = false }, Modifier.fillMaxWidth()) { Text(tr("Посмотреть поле", "Алаңды көру")) }
            } },
            containerColor = Color.White)
    }
    Column(Modifier.fillMaxSize().background(bg), verticalArrangement = Arrangement.Top) {
        // The header arrow follows the same rule as the system back button.
        ScreenHeader(title, { if (inGame) { confirm = true } else onExit() }, subtitle) { CoinChip(vm.coins) }
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                // The main board is at most 360 dp wide, and the own board during play is 60% of
                // it.
                val sea = minOf(maxWidth, 360.dp)
                val small = sea * 0.6f
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    when (view.phase) {
                        "placing", "waiting" -> {
                            // In placing and waiting only the own fleet is shown, with a message
                            // for whichever of the two it is.
                            val msg = if (view.phase == "waiting") tr("Ждём, пока ${view.oppName} расставит корабли…", "${view.oppName} кемелерін орналастырғанша күтеміз…")
                                      else tr("Твой флот. Нажми «Перемешать», чтобы расставить по-другому.", "Сенің флотың. Басқаша орналастыру үшін «Араластыру» бас.")
                            Text(msg, Modifier.padding(vertical = 10.dp), style = Type.body, textAlign = TextAlign.Center)
                            // Seconds are capped at 99 so the timer keeps two digits, e.g. 150
                            // shows as "0:99".
                            view.seconds?.let { Text("0:" + it.coerceAtMost(99).toString().padStart(2, '0'), color = muted, style = Type.small.merge(tabular)) }
                            Spacer(Modifier.height(8.dp))
                            // No shots, no sunk ships and no onFire, so the board only displays
                            // the fleet and cannot be tapped.
                            SeaGrid(view.myShips, emptyMap(), emptyList(), sea); Spacer(Modifier.height(10.dp))
                            ShipLegend(); Spacer(Modifier.height(16.dp))
                            // Shuffle and ready are offered only while placing; waiting shows just
                            // the text and timer.
                            if (view.phase == "placing") Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                SecondaryButton(tr("Перемешать", "Араластыру"), Modifier.weight(1f), onClick = onShuffle)
                                PrimaryButton(tr("В бой!", "Шайқасқа!"), Modifier.weight(1f), onClick = onReady)
                            }
                        }
                        else -> {
                            Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                AvatarBubble(view.oppAvatar, 36.dp)
                                Spacer(Modifier.width(8.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(view.oppName, style = Type.bodyStrong)
                                    val st = if (view.phase == "done") { if (view.won) tr("Победа!", "Жеңіс!") else tr("Поражение", "Жеңіліс") }
                                             else if (view.myTurn) tr("Твой ход — стреляй по полю соперника", "Сенің кезегің — қарсылас алаңына ат")
                                             else tr("Ходит соперник…", "Қарсылас жүріп жатыр…")
                                    Text(st, color = if (view.phase == "done" && view.won) success else if (view.phase == "done") danger else if (view.myTurn) accent else muted, fontWeight = FontWeight.SemiBold, style = Type.small)
                                }
                                // The turn timer appears only while playing and turns to the
                                // danger colour at 10 s or less.
                                if (view.phase == "playing") view.seconds?.let { Text("0:" + it.toString().padStart(2, '0'), color = if (it <= 10) danger else ink, style = Type.bodyStrong.merge(tabular)) }
                                view.oppReact?.let { Text(" $it", fontSize = 26.sp) }
                            }
                            if (view.phase == "done") {
                                Spacer(Modifier.height(16.dp))
                                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(surface).padding(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                                    Text(if (view.won) tr("Весь флот соперника на дне!", "Қарсыластың бүкіл флоты батты!")
                                         else tr("Потоплено кораблей соперника: ${view.oppSunk.size} из 10", "Батырылған кеме: 10 ішінен ${view.oppSunk.size}"), textAlign = TextAlign.Center, style = Type.bodyStrong)
                                    reward?.let { Spacer(Modifier.height(8.dp)); Row(verticalAlignment = Alignment.CenterVertically) { GameIcon(GameIcons.coin, Color(0xFFD99A0B), 22.dp); Text(" +${it.coins}", style = Type.title.merge(tabular)); if (it.gems > 0) { Spacer(Modifier.width(16.dp)); GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 22.dp); Text(" +${it.gems}", style = Type.title.merge(tabular)) } } }
                                }
                                Spacer(Modifier.height(10.dp)); PrimaryButton(if (online) tr("Новый соперник", "Жаңа қарсылас") else tr("Сыграть ещё раз", "Тағы ойнау"), Modifier.fillMaxWidth(), onClick = onAgain)
                                Spacer(Modifier.height(10.dp)); SecondaryButton(tr("Вернуться к играм", "Ойындарға оралу"), Modifier.fillMaxWidth(), onClick = onExit)
                            }
                            Spacer(Modifier.height(12.dp))
                            Text(tr("Поле соперника", "Қарсылас алаңы"), color = muted, style = Type.caption, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(4.dp))
                            // Only sunk ships are passed as the opponent's ships, so unsunk enemy
                            // ships stay hidden; onShoot is passed only on the player's turn in
                            // play, which is what lets SeaGrid accept taps.
                            SeaGrid(view.oppSunk, view.byMe, view.oppSunk, sea, if (view.phase == "playing" && view.myTurn) onShoot else null)
                            Spacer(Modifier.height(12.dp))
                            Text(tr("Твоё поле", "Сенің алаңың"), color = muted, style = Type.caption, modifier = Modifier.fillMaxWidth())
                            Spacer(Modifier.height(4.dp))
                            // Own board during play is smaller and never gets onFire.
                            SeaGrid(view.myShips, view.onMe, view.mySunk, small)
                            // Reactions are offered only online and only while playing.
                            if (online && view.phase == "playing") {
                                Spacer(Modifier.height(12.dp))
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    for (r in REACTIONS) Box(Modifier.size(44.dp).clip(CircleShape).background(surface).pressable { onReact(r) }.semantics { contentDescription = tr("Реакция $r", "$r реакциясы") }, contentAlignment = Alignment.Center) { Text(r, fontSize = 22.sp) }
                                }
                            }
                        }
                    }
                }
            }
            Spacer(Modifier.height(32.dp))
        }
    }
}

/**
 * Wraps SeaBotRound in key(round), so a rematch discards all remembered state of the previous
 * round and builds fresh fleets, boards and bot. onRematch asks vm.startGame first; when that
 * returns false, openEnergy is called and the finished round stays on screen.
 */
@Composable
fun SeaBotScreen(vm: GameViewModel, difficulty: Difficulty, onBack: () -> Unit, openEnergy: () -> Unit, random: Random = Random.Default) {
    val round = remember { mutableIntStateOf(0) }
    // Keyed on vm and openEnergy so the same lambda survives recompositions; it bumps round
    // through the MutableIntState directly.
    val onRematch = remember<() -> Unit>(vm, openEnergy) {
        { if (vm.startGame()) round.intValue++ else openEnergy() }
    }
    key(round.intValue) { SeaBotRound(vm, difficulty, onBack, onRematch, random) }
}

/**
 * Runs one bot match in memory: two SeaBoard objects hold the shots, SeaBot picks the bot's cells,
 * and a new SeaView is built on every recomposition. The player fires through the shoot callback
 * and the bot fires in a LaunchedEffect when myTurn is false; a miss hands the turn over while a
 * hit keeps it. vm.finishSeaBot is called once when the match ends, by a win, a loss or a
 * surrender.
 */
@Composable
private fun SeaBotRound(vm: GameViewModel, d: Difficulty, onExit: () -> Unit, onRematch: () -> Unit, random: Random) {
    // Remembers the given Random so every fleet and the bot draw from one generator for the whole
    // round.
    val rng = remember { random }
    // A var so shuffle can replace the fleet while placing.
    var myFleet by remember { mutableStateOf(randomFleet(rng)) }
    val botFleet = remember { randomFleet(rng) }
    var phase by remember { mutableStateOf("placing") }
    var moves by remember { mutableIntStateOf(0) }
    var myTurn by remember { mutableStateOf(true) }
    var reward by remember { mutableStateOf<Reward?>(null) }

    // Keyed on phase == placing, so the board is rebuilt from the fleet chosen by the last shuffle
    // when play starts; during play the key stays false and the same board keeps its shots.
    val myBoard = remember(phase == "placing") { SeaBoard(myFleet) }
    val botBoard = remember { SeaBoard(botFleet) }
    val bot = remember { SeaBot(d, rng) }

    // Bot takes its turn whenever it is its move.
    LaunchedEffect(myTurn, phase) {
        // Returns at once unless it is the bot's turn in play; keyed on myTurn and phase, so it
        // relaunches when either changes.
        if (phase != "playing" || myTurn) return@LaunchedEffect
        // The bot keeps firing while it hits, pausing 650 ms before each shot; losing the last
        // ship ends the game, a miss gives the turn back.
        while (true) {
            delay(650)
            val cell = bot.next(myBoard)
            val shot = myBoard.fire(cell)
            // The increment is what the composable reads below to redraw after each shot.
            moves++
            if (myBoard.allSunk) {
                phase = "done"
                // Bot won, so the player lost; the reward counts how many bot ships the player
                // sank.
                reward = vm.finishSeaBot(d, false, botBoard.sunkShips.size)
                break
            }
            if (shot == Shot.MISS) {
                myTurn = true
                break
            }
        }
    }

    // Reading the move counter makes the screen redraw after every shot.
    moves

    // Bot play passes null seconds, so no timer is shown; won is true only when the game is done
    // with the bot fleet fully sunk, so a surrender counts as a loss. toMap() hands SeaGrid a new
    // map each time, so its key comparison sees every added shot.
    val view = SeaView(
        phase,
        myFleet,
        myBoard.shots.toMap(),
        myBoard.sunkShips,
        botBoard.shots.toMap(),
        botBoard.sunkShips,
        myTurn,
        null,
        phase == "done" && botBoard.allSunk,
        tr("Компьютер", "Компьютер"),
        "🤖"
    )

    // Shuffle replaces myFleet, ready switches to playing with the player first, which also
    // rebuilds myBoard from the final fleet, and reactions do nothing in a bot match.
    SeaBattle(
        vm,
        view,
        tr("Морской бой", "Теңіз шайқасы"),
        tr("${d.title} сложность", "${d.title} деңгей"),
        reward,
        false,
        { myFleet = randomFleet(rng) },
        { phase = "playing"; myTurn = true },
        { cell ->
            val shot = botBoard.fire(cell)
            // Sinking the last ship ends the game as a win; a miss passes the turn and so starts
            // the bot's effect; a hit or kill leaves myTurn true for another shot.
            moves++
            if (botBoard.allSunk) {
                phase = "done"
                reward = vm.finishSeaBot(d, true, botBoard.sunkShips.size)
            } else if (shot == Shot.MISS) {
                myTurn = false
            }
        },
        {},
        {
            // Surrender before the end is recorded as a loss with the current count of sunk bot
            // ships; after the end it only exits.
            if (phase != "done") {
                phase = "done"
                reward = vm.finishSeaBot(d, false, botBoard.sunkShips.size)
            }
            onExit()
        },
        onRematch,
        onExit
    )
}

// cell index -> shot result, as sent by the server
private fun shotsOf(o: JSONObject?): Map<Int, Shot> {
    // Keys are cell indices as text and values are result words; "kill" and "hit" map directly and
    // any other value becomes MISS, e.g. {"37":"hit","5":"x"} gives {37: HIT, 5: MISS}. A key that
    // is not a number makes toInt throw.
    if (o == null) return emptyMap()
    val map = HashMap<Int, Shot>()
    for (key in o.keys()) {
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
        // Each inner array becomes a list of cell numbers, e.g. [[1,2],[40]] gives [[1, 2], [40]].
        List(ship.length()) { ship.getInt(it) }
    }

/**
 * Shows one online match by polling the server state every second and turning the JSON into a
 * SeaView for SeaBattle. Actions launch the suspend helpers below in the composition scope; busy
 * lets only one placing or shooting request run at a time, and the helpers reset it when done. The
 * fleet is local and can be reshuffled until the server reports it placed, after which my_ships
 * from the server is shown. While the screen is composed, vm.inSeaGame is true.
 */
@Composable
fun SeaOnlineScreen(
    vm: GameViewModel,
    game: Int,
    onBack: () -> Unit,
    onDone: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Held as a MutableState object so shootCell can store a fresh state right after firing, ahead
    // of the next poll.
    val stateState = remember { mutableStateOf<JSONObject?>(null) }
    var state by stateState
    // initial fleet for placing phase
    val localFleetState = remember { mutableStateOf<List<List<Int>>>(randomFleet(Random)) }
    var localFleet by localFleetState
    var reward by remember { mutableStateOf<Reward?>(null) }
    // A reaction is shown only when react_ts is greater than this value, so the same reaction
    // repeated in later polls appears once.
    var lastReactTs by remember { mutableLongStateOf(0L) }
    val oppReactionState = remember { mutableStateOf<String?>(null) }
    var oppReaction by oppReactionState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    // Set when the server answers 404, which replaces the whole screen with the ended message.
    var gone by remember { mutableStateOf(false) }

    // Marks the view model as in a sea game for as long as this screen is composed and clears any
    // invite on entry.
    DisposableEffect(Unit) {
        vm.inSeaGame = true
        vm.clearSeaInvite()
        onDispose { vm.inSeaGame = false }
    }
    // poll the game state every second
    LaunchedEffect(game) {
        // Each cycle: a 404 marks the game gone and stops polling, a response with json replaces
        // state, and anything else keeps the last state and retries after the delay.
        while (true) {
            val r = vm.sea("state", JSONObject().put("game", game))
            if (r?.code == 404) { gone = true; break }
            val s = r?.json
            if (s != null) {
                state = s
                val ts = s.optLong("react_ts", 0L)
                val reaction = s.optString("opp_react", "")
                // An empty string and the literal text "null" both count as no reaction.
                if (reaction.isNotEmpty() && reaction != "null" && ts > lastReactTs) {
                    lastReactTs = ts
                    oppReaction = reaction
                    // hide the opponent's reaction after a moment
                    scope.launch { clearShownReactLater(oppReactionState) }
                }
                val st = s.optString("state")
                // When the server reports done, the reward is requested only while reward is still
                // null and polling stops, so the final boards stay as in that last response.
                if (st == "done") {
                    if (reward == null) {
                        val won = s.optBoolean("won")
                        // The reward uses the number of opponent ships reported sunk.
                        val killed = shipsOf(s.optJSONArray("opp_sunk")).size
                        reward = vm.finishSeaOnline(game, won, killed)
                    }
                    break
                }
            }
            delay(1000)
        }
    }

    // An early return, so nothing below, including SeaBattle, is composed once the game is gone.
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
                onClick = onDone, modifier = Modifier.fillMaxWidth(),
            )
        }
        return
    }

    val s = state
    // Spinner until the first poll succeeds.
    if (s == null) {
        Box(Modifier.fillMaxSize().background(Bg), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Accent)
        }
        return
    }

    val serverState = s.optString("state")
    val placed = s.optBoolean("placed", false)
    val opponent = s.optJSONObject("opponent")

    // Maps the server state and the placed flag to SeaBattle's phases: "placing" with placed false
    // stays placing, "placing" with placed true becomes waiting, "playing" stays, and anything
    // else, including an empty or unknown state, becomes done.
    val phase: String = when {
        serverState == "placing" && !placed -> "placing"
        serverState == "placing" -> "waiting"
        serverState == "playing" -> "playing"
        else -> "done"
    }

    // Before placing, the local fleet is shown; afterwards the server's copy.
    val myShips = if (placed) shipsOf(s.optJSONArray("my_ships"))
        else localFleet

    val oppShots = shotsOf(s.optJSONObject("opp_shots"))

    // client-side sunk detection
    val mySunkLocal = myShips.filter { ship ->
        ship.all { cell ->
            val shot = oppShots[cell]
            // A ship counts as sunk on this side when every one of its cells has a HIT or KILL
            // mark; a three-cell ship with one cell unmarked is not.
            shot == Shot.HIT || shot == Shot.KILL
        }
    }

    // seconds falls back to 0, so the online timer always appears while playing; a missing
    // opponent gives an empty name and the fox avatar.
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

    // Subtitle explains how a finished game ended; any other reason shows the plain online label.
    val finishReason = s.optString("reason")
    val note = when (finishReason) {
        "timeout" -> tr("Время хода вышло", "Жүріс уақыты бітті")
        "surrender" -> tr("Один из игроков сдался", "Ойыншылардың бірі берілді")
        else -> tr("Онлайн", "Онлайн")
    }

    // Surrender sends cancel and goes back, the again button calls onDone and exit calls onBack.
    SeaBattle(
        vm,
        view,
        tr("Морской бой", "Теңіз шайқасы"),
        note,
        reward,
        true,
        { localFleet = randomFleet(Random) },
        {
            // busy blocks a second tap on ready until placeFleet returns; passing localFleetState
            // sends the fleet that is on screen.
            if (!busy) {
                busy = true
                scope.launch { placeFleet(vm, game, localFleetState, busyState) }
            }
        },
        { idx: Int ->
            if (!busy && state?.optBoolean("my_turn") == true) {
                busy = true
                scope.launch { shootCell(vm, game, idx, stateState, busyState) }
            }
        },
        { emoji: String -> scope.launch { sendReact(vm, game, emoji) } },
        { scope.launch { cancelSeaGame(vm, game, onBack) } },
        onDone,
        onBack,
    )
}

/**
 * Shows the incoming challenge held in vm.seaInvite and draws nothing when there is none. Outside
 * taps are ignored, so only accept or decline close the dialog, and both clear the invite in the
 * view model after answering the server.
 */
@Composable
fun SeaInviteDialog(vm: GameViewModel, onAccept: (sessionId: Int) -> Unit) {
    val inv = vm.seaInvite ?: return
    val scope = rememberCoroutineScope()
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            PrimaryButton(
                tr("Принять", "Қабылдау"),
                Modifier.fillMaxWidth(),
                onClick = { scope.launch { seaInviteAccept(vm, inv, onAccept) } },
            )
        },
        dismissButton = {
            TextButton(
                onClick = { scope.launch { seaInviteDecline(vm, inv) } },
                content = { Text(tr("Отклонить", "Бас тарту"), color = muted) },
            )
        },
        icon = { Text("⚔️", fontSize = 30.sp) },
        title = {
            Text(
                tr("${inv.name} вызывает на морской бой!", "${inv.name} теңіз шайқасына шақырады!"),
                textAlign = TextAlign.Center,
                style = Type.title,
            )
        },
        text = {
            Text(
                tr("18 саводоми – быстро на соревновании МатраSHмаТика! Оға кизыға боламыз ба?", "18 саводоми – шапшаң қарсылас матрасҳмида"),
                color = muted,
                style = Type.caption,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        },
        containerColor = Color.White,
    )
}


/**
 * Blends a colour 72% toward KillColor for destroyed ships; live ships keep it unchanged.
 */
private fun shipTint(c: Color, dead: Boolean): Color = if (dead) lerp(c, KillColor, 0.72f) else c

/**
 * These two operators let an Offset be destructured, as in val (cx, cy) = p in drawGridContent.
 */
private operator fun Offset.component1(): Float = x

private operator fun Offset.component2(): Float = y

/**
 * Paints one board in layers, back to front: water gradient, wave arcs, grid lines, ships, shot
 * marks, dots around sunk ships, the aiming reticle, then the burst or splash of the latest shot.
 * Rows and columns both use width / 10, which matches the square canvas SeaGrid gives it. markers
 * are the cells around sunk ships, hoverCell is the pending tap and flashCell with flashT drive
 * the latest-shot effect.
 */
private fun DrawScope.drawGridContent(
    ships: List<List<Int>>,
    shots: Map<Int, Shot>,
    markers: Set<Int>,
    hitPulseT: Animatable<Float, *>,
    flashT: Animatable<Float, *>,
    sunk: Set<Int>,
    hoverCell: Int,
    flashCell: Int,
    flashHit: Boolean,
) {
    val cs = size.width / 10f

    // With no size given, the gradient fills the whole canvas.
    drawRect(Brush.verticalGradient(listOf(Color(0xFFE6F4FA), Color(0xFFC9E4F1))))

    val seaTint = Color.White.copy(alpha = 0.55f)
    val gridLine = Color.White.copy(alpha = 0.8f)

    for (r in 0 until 10) {
        for (c in 0 until 10) {
            // Wave arcs on every third diagonal, cells where (r + c) % 3 == 0, e.g. (0,0), (0,3),
            // (1,2) and (2,1).
            if ((r + c) % 3 == 0) {
                drawArc(
                    color = seaTint,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(c * cs + cs * 0.25f, r * cs + cs * 0.62f - cs * 0.12f),
                    size = Size(cs * 0.50f, cs * 0.24f),
                    style = Stroke(width = cs * 0.04f, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
                )
            }
        }
    }

    // Nine inner lines each way; the outer border is left to the rounded clip.
    for (i in 1 until 10) {
        drawLine(gridLine, Offset(i * cs, 0f), Offset(i * cs, size.height), 1f)
        drawLine(gridLine, Offset(0f, i * cs), Offset(size.width, i * cs), 1f)
    }

    // A ship's box comes from its lowest and highest row and column, and its centre is the middle
    // of that box. With cs 30, cells 42, 43 and 44 give row 4, columns 2 to 4, centre x (2 + 4 +
    // 1) * 30 / 2 = 105 and y (4 + 4 + 1) * 30 / 2 = 135.
    for (shipCells in ships) {
        val rs = shipCells.map { it / 10 }
        val cols = shipCells.map { it % 10 }
        val center = Offset(
            (cols.min() + cols.max() + 1) * cs / 2f,
            (rs.min() + rs.max() + 1) * cs / 2f,
        )
        // A single-cell ship counts as horizontal; a longer ship is vertical when all its cells
        // share a column.
        val isVertical = shipCells.size > 1 && cols.min() == cols.max()
        // A ship is drawn as sunk when all its cells are in the sunk set or were all hit with KILL
        val destroyed = shipCells.all { it in sunk } || shipCells.all { shots[it] == Shot.KILL }
        // The cell count doubles as the drawShip variant, so a 4-cell ship takes the else style.
        drawShip(shipCells.size, center, cs, isVertical, destroyed)
    }

    // Marks are drawn after the ships so they lie on top of them.
    shots.forEach { (cell, result) ->
        val p = cellCenter(cs, cell)
        val (cx, cy) = p
        when (result) {
            Shot.MISS -> {
                drawCircle(Color(0xFF4F86AD).copy(alpha = 0.85f), cs * 0.11f, Offset(cx, cy))
                drawCircle(
                    Color.White.copy(alpha = 0.7f), cs * 0.20f, Offset(cx, cy),
                    style = Stroke(cs * 0.04f)
                )
            }
            Shot.HIT, Shot.KILL -> {
                // HIT gets a gold halo under a red cross; KILL gets a white cross with no halo.
                if (result == Shot.HIT) {
                    drawCircle(Color(0xFFF2B632).copy(alpha = 0.55f), cs * 0.40f, Offset(cx, cy))
                }
                val l = cs * 0.24f
                val armColor = if (result == Shot.KILL) Color.White else HitColor
                val sw = cs * 0.11f
                drawLine(armColor, Offset(cx - l, cy - l), Offset(cx + l, cy + l), sw, cap = StrokeCap.Round)
                drawLine(armColor, Offset(cx - l, cy + l), Offset(cx + l, cy - l), sw, cap = StrokeCap.Round)
            }
            else -> Unit
        }
    }

    // Dots on cells around sunk ships, left out where a shot mark already sits.
    markers.forEach { cell ->
        if (cell !in shots) {
            drawCircle(ShipColor.copy(alpha = 0.35f), cs * 0.07f, cellCenter(cs, cell))
        }
    }

    // Drawn only until the pending cell has a mark. The ring shrinks from 1.3 cs to 0.42 cs as the
    // pulse goes from 0 to 1, e.g. 0.86 cs at t 0.5, with four ticks crossing it.
    if (hoverCell >= 0 && hoverCell !in shots) {
        val cp = cellCenter(cs, hoverCell)
        val (hx, hy) = cp
        drawRect(Color(0xFFF2B632).copy(alpha = 0.5f), Offset(hx - cs / 2, hy - cs / 2), Size(cs, cs))
        val t = hitPulseT.value
        val ring = cs * (1.3f - t * 0.88f)
        drawCircle(
            HitColor, ring, Offset(hx, hy),
            style = Stroke(cs * 0.08f)
        )
        val arm = cs * 0.16f
        val sw2 = cs * 0.07f
        drawLine(HitColor, Offset(hx - ring - arm, hy), Offset(hx - ring + arm, hy), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx + ring - arm, hy), Offset(hx + ring + arm, hy), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx, hy - ring - arm), Offset(hx, hy - ring + arm), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx, hy + ring - arm), Offset(hx, hy + ring + arm), sw2, cap = StrokeCap.Round)
    }

    // Plays while flashT is below 1: p is progress and q = 1 - p fades the alpha. A hit grows a
    // gold and a red disc with eight rays 45° apart starting at 20°; a miss grows two rings and
    // six droplets 60° apart.
    if (flashCell >= 0 && flashT.value < 1f) {
        val center = cellCenter(cs, flashCell)
        val hx = center.x
        val hy = center.y
        val p = flashT.value
        val q = 1f - p
        if (flashHit) {
            drawCircle(Color(0xFFF2B632).copy(alpha = 0.9f * q), cs * (0.3f + p * 0.6f), Offset(hx, hy))
            drawCircle(HitColor.copy(alpha = q), cs * (0.15f + p * 0.35f), Offset(hx, hy))
            for (i in 0 until 8) {
                val a = Math.toRadians(20.0 + 45 * i)
                val s0 = cs * (0.35f + p * 0.55f)
                // Ray length is 0.28 cs times q, so rays move outward and shorten to nothing at
                // the end.
                val s1 = 0.28f * cs * q + s0
                drawLine(
                    Color(0xFFF2B632).copy(alpha = q),
                    Offset(hx + (s0 * cos(a)).toFloat(), hy + (s0 * sin(a)).toFloat()),
                    Offset(hx + (s1 * cos(a)).toFloat(), hy + (s1 * sin(a)).toFloat()),
                    strokeWidth = cs * 0.08f,
                    cap = StrokeCap.Round
                )
            }
        } else {
            drawCircle(
                Color.White.copy(alpha = q), cs * (0.15f + p * 0.75f), Offset(hx, hy),
                style = Stroke(cs * 0.07f)
            )
            drawCircle(
                Color(0xFF4F86AD).copy(alpha = q), cs * (0.1f + p * 0.45f), Offset(hx, hy),
                style = Stroke(cs * 0.06f)
            )
            for (i in 0 until 6) {
                val a = Math.toRadians(30.0 + 60 * i)
                val d = cs * (0.2f + p * 0.55f)
                // Droplets rise by an arc that peaks at p 0.5 through sin(p·π) and is back to zero
                // at both ends.
                val arc = cs * 0.25f * sin(p * PI).toFloat()
                // The extra 0.5 px keeps each droplet at least half a pixel in radius as q reaches
                // 0.
                drawCircle(
                    Color(0xFF4F86AD).copy(alpha = q),
                    cs * 0.07f * q + 0.5f,
                    Offset(hx + (d * cos(a)).toFloat(), hy + (d * sin(a)).toFloat() - arc)
                )
            }
        }
    }
}

// Centre of a cell on the 10x10 grid for the given cell size
private fun cellCenter(cs: Float, cell: Int) =
    Offset(cell % 10 * cs + cs / 2, cell / 10 * cs + cs / 2)

/** Состояние Морского Боя для экрана игрока: свои корабли и выстрелы по ним, выстрелы по сопернику.
 *  oppReact — текст реакции соперника (иначе null). */
data class SeaView(
    val phase: String, val myShips: List<List<Int>>, val onMe: Map<Int, Shot>,
    val mySunk: List<List<Int>>, val byMe: Map<Int, Shot>, val oppSunk: List<List<Int>>,
    val myTurn: Boolean, val seconds: Int?, val won: Boolean, val oppName: String, val oppAvatar: String,
    val oppReact: String? = null,
)

/**
 * One lobby row built from the online response; busy hides its challenge button.
 */
data class OnlinePlayer(val id: Int, val name: String, val avatar: String, val busy: Boolean)

/**
 * Writes the result into the lobby's state holders. On 200 with a positive game id, the countdown
 * is reset to 60 before waiting is set, so the restarted loop and the first waiting frame show a
 * full minute. 409 means the player is offline or busy; a null response counts as code 0 and, like
 * a 200 without a game id or any other code, shows the no-connection message.
 */
suspend fun sendSeaChallenge(vm: GameViewModel, player: OnlinePlayer, waitLeft: MutableIntState, waiting: MutableState<Pair<Int, String>?>, msg: MutableState<String?>) {
    val res = vm.sea("challenge", JSONObject().put("to", player.id))
    val code = res?.code ?: 0
    when {
        code == 200 -> {
            val game = res?.json?.optInt("game") ?: 0
            if (game > 0) {
                waitLeft.intValue = 60
                waiting.value = game to player.name
            } else {
                msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.")
            }
        }
        code == 409 -> msg.value = tr(player.name + " уже не в сети или занят(-а).", player.name + " желіде жоқ немесе бос емес.")
        else -> msg.value = tr("Нет связи с сервером.", "Сервермен байланыс жоқ.")
    }
}

/**
 * Clears waiting whatever the server answers, which restarts the lobby loop in list mode.
 */
suspend fun cancelSeaLobbyWait(vm: GameViewModel, pending: Pair<Int, String>, waiting: MutableState<Pair<Int, String>?>) {
    vm.sea("cancel", JSONObject().put("game", pending.first))
    waiting.value = null
}

/**
 * The invite is cleared whatever the answer, so the dialog closes even when the server refuses;
 * onAccept with the game id runs only on a 200.
 */
suspend fun seaInviteAccept(vm: GameViewModel, invite: SeaInvite, onAccept: (Int) -> Unit) {
    val res = vm.sea("respond", JSONObject().put("game", invite.game).put("accept", true))
    vm.clearSeaInvite()
    if (res?.code == 200) {
        onAccept(invite.game)
    }
}

/**
 * Sends a refusal and clears the invite without checking the response.
 */
suspend fun seaInviteDecline(vm: GameViewModel, invite: SeaInvite) {
    vm.sea("respond", JSONObject().put("game", invite.game).put("accept", false))
    vm.clearSeaInvite()
}

/**
 * Sends each ship as an array of cell indices inside ships, e.g. [[12,13],[40]]. sending is reset
 * after the call whatever its result, and the screen learns of the placement only from the next
 * state poll.
 */
internal suspend fun placeFleet(vm: GameViewModel, game: Int, myFleet: MutableState<List<List<Int>>>, sending: MutableState<Boolean>) {
    val arr = JSONArray(myFleet.value.map { JSONArray(it) })
    vm.sea("place", JSONObject().put("game", game).put("ships", arr)); sending.value = false
}

/**
 * Fetches the state right after firing and stores it when the response has json, so the mark
 * appears without waiting for the next poll; sending is cleared last so the next shot unlocks only
 * then.
 */
internal suspend fun shootCell(vm: GameViewModel, game: Int, cell: Int, st: MutableState<JSONObject?>, sending: MutableState<Boolean>) {
    vm.sea("shoot", JSONObject().put("game", game).put("cell", cell))
    vm.sea("state", JSONObject().put("game", game))?.json?.let { st.value = it }; sending.value = false
}

internal suspend fun sendReact(vm: GameViewModel, game: Int, emoji: String) { vm.sea("react", JSONObject().put("game", game).put("emoji", emoji)) }

/**
 * Hides the shown reaction by setting it to null after 3 s.
 */
internal suspend fun clearShownReactLater(shownReact: MutableState<String?>) { delay(3000); shownReact.value = null }

/**
 * Used for surrender online: sends cancel and calls onExit whatever the response.
 */
internal suspend fun cancelSeaGame(vm: GameViewModel, game: Int, onExit: () -> Unit) {
    vm.sea("cancel", JSONObject().put("game", game)); onExit()
}
