/*
 * Sets up the activity and drives the whole UI from one composable that keeps the current Screen
 * as state and shows the content matching it. App also runs three background loops: an update
 * check, a one-second model tick and a three-second sea poll. It picks the status-bar color,
 * routes system Back, and layers dialogs above the screens. Wordle, Quiz, Puzzle and SeaBot open
 * through onNavigate, which asks the model's startGame first; lobbies and rooms are set directly.
 * Every screen gets the same GameViewModel.
 */
package kz.valdevik.game

import android.app.Activity
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import kz.valdevik.game.data.Difficulty
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.PuzzleKind
import kz.valdevik.game.data.QuizKind
import kz.valdevik.game.data.UpdateInfo
import kz.valdevik.game.data.Updater
import kz.valdevik.game.data.Words
import kz.valdevik.game.ui.BottomNav
import kz.valdevik.game.ui.EnergyDialog
import kz.valdevik.game.ui.GamesScreen
import kz.valdevik.game.ui.HomeScreen
import kz.valdevik.game.ui.KingDialog
import kz.valdevik.game.ui.LeaderboardScreen
import kz.valdevik.game.ui.PrizeDialog
import kz.valdevik.game.ui.ProfileScreen
import kz.valdevik.game.ui.PuzzleScreen
import kz.valdevik.game.ui.QuizScreen
import kz.valdevik.game.ui.RoomInviteDialog
import kz.valdevik.game.ui.RoomLobby
import kz.valdevik.game.ui.RoomScreen
import kz.valdevik.game.ui.SeaBotScreen
import kz.valdevik.game.ui.SeaInviteDialog
import kz.valdevik.game.ui.SeaLobby
import kz.valdevik.game.ui.SeaOnlineScreen
import kz.valdevik.game.ui.ShopScreen
import kz.valdevik.game.ui.SignupScreen
import kz.valdevik.game.ui.Tab
import kz.valdevik.game.ui.TasksScreen
import kz.valdevik.game.ui.UpdateDialog
import kz.valdevik.game.ui.ValdevikTheme
import kz.valdevik.game.ui.WordleScreen
import kz.valdevik.game.ui.bg

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContent, so it has finished by the time the first composition starts.
        Words.init(this)
        // isForceDarkAllowed exists only from API 29, so older devices skip the call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Подстраховка против Dark-Theme-алгоритма, если когда-либо
            // попробует включиться
            window.decorView.isForceDarkAllowed = false
        }
        setContent { ValdevikRoot() }
    }
}

/** The app's root: the theme around App with the screen's GameViewModel. */
@Composable
fun ValdevikRoot() {
    // viewModel() ties the instance to the activity, so the same model survives recomposition and
    // configuration changes.
    ValdevikTheme { App(viewModel()) }
}

// ---------------------------------------------------------------------------
// Navigation
// ---------------------------------------------------------------------------

@Composable
fun App(vm: GameViewModel) {
    // Held with remember rather than rememberSaveable, so recreating the activity starts again at
    // Home.
    var screen by remember { mutableStateOf<Screen>(Screen.Tabbed(Tab.HOME)) }
    // Set by many callbacks below and cleared only by the EnergyDialog dismiss at the end of App.
    var showEnergy by remember { mutableStateOf(false) }

    // Background: check for an update once, then every hour; a found one
    // opens the update prompt.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    val ctx = LocalContext.current
    // Keyed on Unit, so it starts once when App enters composition and is cancelled with it; the
    // cancellable delay ends the loop.
    LaunchedEffect(Unit) {
        while (true) {
            // A null result leaves any current prompt alone. A found update replaces the value, so
            // a dismissed prompt can reappear on the next hourly check.
            Updater.check(ctx)?.let { updateInfo = it }
            // 60 × 60 × 1000 = 3,600,000 ms, one hour, written as a Long literal.
            delay(60 * 60 * 1000L)
        }
    }

    // Ticks the model once a second.
    LaunchedEffect(Unit) {
        while (true) {
            vm.tick()
            delay(1_000)
        }
    }

    // System back: from another tab return to Home, from a game or sub-screen
    // to the Games tab; at Home the system handles Back.
    val activity = LocalContext.current as? Activity
    // Data-class equality makes a fresh Tabbed(Tab.HOME) equal to the held state.
    val atHome = screen == Screen.Tabbed(Tab.HOME)
    // Status-bar color follows the screen: the home launcher gets its own
    // light tint, everything else the app background.
    val barClr = if (!vm.needsSignup && (screen as? Screen.Tabbed)?.tab == Tab.HOME) Color(0xFFBFE2F2) else bg
    // SideEffect runs after every successful composition, so the bar follows barClr on each screen
    // change.
    SideEffect { activity?.window?.statusBarColor = barClr.toArgb() }
    BackHandler(enabled = atHome.not()) {
        // For example, Back on Tabbed(SHOP) gives Home, while Back on Wordle or SeaBot gives the
        // Games tab, not the sea lobby.
        screen = if (screen is Screen.Tabbed) Screen.Tabbed(Tab.HOME) else Screen.Tabbed(Tab.GAMES)
    }

    // A game opens only if the model lets it start; otherwise the energy
    // dialog is shown.
    val onTab: (Tab) -> Unit = { screen = Screen.Tabbed(it) }
    // If startGame returns false, the screen stays unchanged.
    val onNavigate: (Screen) -> Unit = { target ->
        if (vm.startGame()) screen = target else showEnergy = true
    }
    // Poll the sea game state every 3 seconds once signed up.
    LaunchedEffect(Unit) {
        // needsSignup is read on every pass, so polling begins after signup without restarting the
        // loop.
        while (true) { if (!vm.needsSignup) vm.seaPoll(); delay(3_000) }
    }
    // Invites are hidden while a sea match or room is already open. Accepting one sets the screen
    // directly, without startGame.
    if (!vm.needsSignup && screen !is Screen.SeaOnline && screen !is Screen.Room) {
        SeaInviteDialog(vm) { id -> screen = Screen.SeaOnline(id) }
        RoomInviteDialog(vm) { id -> screen = Screen.Room(id) }
    }
    // Update prompt first, then a pending prize, then a pending king title.
    val upd = updateInfo
    // Only one of the three dialogs is composed at a time; a pending prize waits until the update
    // prompt is dismissed.
    if (upd != null) {
        UpdateDialog(upd) { updateInfo = null }
    } else {
        val prize = vm.pendingPrize
        if (prize != null) PrizeDialog(prize) { vm.claimPrize() }
        else {
            val king = vm.pendingKing
            if (king != null) KingDialog(king) { vm.ackKing() }
        }
    }
    // The loops and dialogs above stay active during signup; only the screen Box and the energy
    // dialog are skipped by the return.
    if (vm.needsSignup) {
        SignupScreen(vm)
        return
    }
    Box(Modifier.fillMaxSize().background(bg)) {
        // Binding s gives a stable smart-cast snapshot. The when is exhaustive over the sealed
        // interface, so a new Screen type forces a branch here.
        when (val s = screen) {
            is Screen.Tabbed -> {
                when (s.tab) {
                    Tab.HOME -> HomeScreen(vm, onTab, onEnergy = { showEnergy = true })
                    // The lambdas are positional, so their order must match GamesScreen's
                    // parameters. The sea and room lobby entries bypass startGame.
                    Tab.GAMES -> GamesScreen(
                        vm, { onTab(Tab.HOME) },
                        { l, d -> onNavigate(Screen.Wordle(l, d)) },
                        { k, d -> onNavigate(Screen.Quiz(k, d)) },
                        { k, d -> onNavigate(Screen.Puzzle(k, d)) },
                        { screen = Screen.SeaLobby },
                        { k -> screen = Screen.RoomLobby(k) },
                        openEnergy = { showEnergy = true },
                    )
                    Tab.TASKS -> TasksScreen(vm)
                    Tab.RATING -> LeaderboardScreen(vm)
                    Tab.SHOP -> ShopScreen(vm)
                    Tab.PROFILE -> ProfileScreen(vm)
                }
                // BottomNav is shown only on tabbed screens and drawn after the content, so it
                // sits on top at the bottom edge.
                BottomNav(s.tab, onTab, Modifier.align(Alignment.BottomCenter))
            }
            is Screen.Wordle -> WordleScreen(
                vm, s.lang, s.difficulty,
                onBack = { onTab(Tab.GAMES) },
                openEnergy = { showEnergy = true },
            )
            is Screen.SeaLobby -> SeaLobby(
                vm, onBack = { onTab(Tab.GAMES) },
                onBot = { d -> onNavigate(Screen.SeaBot(d)) },
                onOpen = { g -> screen = Screen.SeaOnline(g) },
            )
            is Screen.SeaBot -> SeaBotScreen(
                vm, s.difficulty,
                onBack = { screen = Screen.SeaLobby },
                openEnergy = { showEnergy = true },
            )
            is Screen.SeaOnline -> SeaOnlineScreen(
                vm, s.game,
                onBack = { screen = Screen.SeaLobby },
                onDone = { screen = Screen.SeaLobby },
            )
            is Screen.RoomLobby -> RoomLobby(
                vm, s.kind,
                onBack = { onTab(Tab.GAMES) },
                onOpen = { rid -> screen = Screen.Room(rid) },
            )
            is Screen.Room -> RoomScreen(
                vm, s.id,
                onBack = { onTab(Tab.GAMES) },
                onDone = { k -> screen = Screen.RoomLobby(k) },
            )
            is Screen.Puzzle -> PuzzleScreen(
                vm, s.kind, s.difficulty,
                onBack = { onTab(Tab.GAMES) },
                openEnergy = { showEnergy = true },
            )
            is Screen.Quiz -> QuizScreen(
                vm, s.kind, s.difficulty,
                onBack = { onTab(Tab.GAMES) },
                openEnergy = { showEnergy = true },
            )
        }
    }
    // Composed last, so it appears over whichever screen is showing.
    if (showEnergy) EnergyDialog(vm) { showEnergy = false }
}
