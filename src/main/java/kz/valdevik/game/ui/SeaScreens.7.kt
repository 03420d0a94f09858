package kz.valdevik.game.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Reward
import kz.valdevik.game.data.SeaBoard
import kz.valdevik.game.data.SeaBot
import kz.valdevik.game.data.Shot
import kz.valdevik.game.data.randomFleet
import kz.valdevik.game.data.tr
import kotlin.random.Random

@Composable
fun SeaBotScreen(vm: GameViewModel, d: Difficulty, onExit: () -> Unit, onNoEnergy: () -> Unit) {
    val round = remember { mutableIntStateOf(0) }
    // A failed startGame leaves the round unchanged and reports no energy instead.
    val onRematch = remember<() -> Unit>(vm, onNoEnergy) {
        { if (vm.startGame()) round.intValue++ else onNoEnergy() }
    }
    // Keying on the round drops every remembered value, so a rematch starts with new fleets,
    // boards and bot.
    key(round.intValue) { SeaBotRound(vm, d, onExit, onRematch) }
}

@Composable
private fun SeaBotRound(vm: GameViewModel, d: Difficulty, onExit: () -> Unit, onRematch: () -> Unit) {
    val rng = remember { Random.Default }
    var myFleet by remember { mutableStateOf(randomFleet(rng)) }
    val botFleet = remember { randomFleet(rng) }
    var phase by remember { mutableStateOf("placing") }
    var moves by remember { mutableIntStateOf(0) }
    var myTurn by remember { mutableStateOf(true) }
    var reward by remember { mutableStateOf<Reward?>(null) }

    // The key flips only when placing ends, so the board is built once from the last shuffled
    // fleet and is kept through "done".
    val myBoard = remember(phase == "placing") { SeaBoard(myFleet) }
    val botBoard = remember { SeaBoard(botFleet) }
    val bot = remember { SeaBot(d, rng) }

    // Bot takes its turn whenever it is its move.
    LaunchedEffect(myTurn, phase) {
        if (phase != "playing" || myTurn) return@LaunchedEffect
        // The bot keeps firing while it hits; only a miss hands the turn back.
        while (true) {
            delay(650)
            val cell = bot.next(myBoard)
            val shot = myBoard.fire(cell)
            moves++
            if (myBoard.allSunk) {
                phase = "done"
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

    val view = SeaView(
        phase,
        myFleet,
        myBoard.shots.toMap(),
        myBoard.sunkShips,
        botBoard.shots.toMap(),
        if (phase == "done") botBoard.ships else botBoard.sunkShips,
        myTurn,
        null,
        phase == "done" && botBoard.allSunk,
        tr("Компьютер", "Компьютер"),
        "🤖"
    )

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
            // The guard keeps a finished game from being reported twice; leaving mid-game counts
            // as a loss.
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
