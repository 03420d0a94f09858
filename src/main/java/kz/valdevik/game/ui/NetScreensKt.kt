package kz.valdevik.game.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.King
import kz.valdevik.game.data.LbEntry
import kz.valdevik.game.data.Leaderboard
import kz.valdevik.game.data.Prize

// Small state accessors for the summit card, signup and leaderboard screens, plus restart
// wrappers that re-invoke the screens and dialogs.

private fun summitLeaderboardValue(state: MutableState<Leaderboard>): Leaderboard = state.value

private fun summitFlagValue(state: MutableState<Boolean>): Boolean = state.value

/**
 * Each setter replaces the held value whole; readers of the same MutableState see the new value on
 * their next recomposition.
 */
private fun setSummitFlagValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSignupFieldOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSignupFieldTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setSignupFieldThree(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLeaderboardFieldOne(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLeaderboardFieldTwo(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setLeaderboardValue(state: MutableState<Leaderboard>, value: Leaderboard) {
    state.value = value
}

/**
 * intValue stores the primitive Int without boxing; any composable that read this state recomposes
 * after the write.
 */
private fun setLeaderboardTabIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setSummitLeaderboardValue(state: MutableState<Leaderboard>, value: Leaderboard) {
    state.value = value
}

// Restart wrappers: each one re-invokes its composable with the same arguments on recomposition.

@Composable
private fun restartAmount(
    amount: Int,
    highlight: Boolean,
    style: TextStyle,
    color: Long,
) {
    // Arguments pass through in the declared order. The wrapper adds no state or defaults of its
    // own.
    Amount_Bx497Mc(amount, highlight, style, color)
}

@Composable
private fun restartChipRow(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    ChipRow(options, selected, onSelect)
}

@Composable
private fun restartEmptyState(
    title: String,
    message: String,
    actionLabel: String,
    onAction: () -> Unit,
) {
    EmptyState(title, message, actionLabel, onAction)
}

@Composable
private fun restartKingDialog(
    king: King,
    onClose: () -> Unit,
) {
    KingDialog(king, onClose)
}

@Composable
private fun restartLeaderboardScreen(model: GameViewModel) = LeaderboardScreen(model)

@Composable
private fun restartPlayerRow(
    entry: LbEntry,
    isMe: Boolean,
) {
    PlayerRow(entry, isMe)
}

@Composable
private fun restartPodium(
    entries: List<LbEntry>,
    compact: Boolean,
) {
    Podium(entries, compact)
}

@Composable
private fun restartPodiumPlace(
    entry: LbEntry,
    place: Int,
    size: Float,
    color: Long,
    modifier: Modifier,
    highlighted: Boolean,
) {
    // The caller's modifier is forwarded unchanged, so size and placement stay decided at the call
    // site.
    PodiumPlace__UE9MAk(entry, place, size, color, modifier, highlighted)
}

@Composable
private fun restartPrizeDialog(
    prize: Prize,
    onClaim: () -> Unit,
) {
    PrizeDialog(prize, onClaim)
}

@Composable
private fun restartSeasonStatusCardOne(
    model: GameViewModel,
    onOpen: () -> Unit,
) {
    SeasonStatusCard(model, onOpen)
}

@Composable
private fun restartSeasonStatusCardTwo(
    model: GameViewModel,
    onOpen: () -> Unit,
) {
    SeasonStatusCard(model, onOpen)
}

@Composable
private fun restartSegmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    Segmented(options, selected, onSelect)
}

@Composable
private fun restartSignupScreen(model: GameViewModel) = SignupScreen(model)

@Composable
private fun restartSummitCard(
    model: GameViewModel,
    onOpen: () -> Unit,
) {
    SummitCard(model, onOpen)
}

/**
 * Only the Leaderboard is forwarded; SummitRules gets nothing else from here.
 */
@Composable
private fun restartSummitRules(leaderboard: Leaderboard) {
    SummitRules(leaderboard)
}
