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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.Leaderboard

@Composable
fun LeaderboardScreen(
    userId: Long,
    lang: Lang,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on userId, so a different user gets a fresh store instead of the previous user's
    // progress.
    val state = remember(userId) { ProgressStore(userId) }
    var mode by remember { mutableStateOf("local") }
    // Never reassigned, so the effect below reruns only when reload is bumped.
    val period by remember { mutableStateOf("weekly") }
    var lb by remember { mutableStateOf<Leaderboard?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    var reload by remember { mutableIntStateOf(0) }
    val refresh: () -> Unit = { reload++ }
    // Fetches again when the period changes or a retry bumps the counter.
    LaunchedEffect(period, reload) {
        // Reset first so a retry shows loading and clears the earlier failure.
        loading = true
        failed = false
        val r = Leaderboards.fetch(period, state.get().bestStars)
        // On failure the previous board stays in lb, so OnlineLeaderboard gets both it and failed
        // = true.
        if (r != null) lb = r else failed = true
        loading = false
    }

    Column(modifier = modifier.fillMaxSize().background(cream)) {
        TopBar(t(Str.LEADERBOARD, lang.code), onBack = onBack)
        Segmented(
            options = listOf("local" to t(Str.LEAD_LOCAL, lang.code), "online" to t(Str.LEAD_ONLINE, lang.code)),
            selected = mode, onSelect = { mode = it },
        )
        // Any mode other than "local" shows the online board. The mode values must match the
        // Segmented keys.
        when (mode) {
            "local" -> LocalLeaderboard(state = state, lang = lang)
            else -> OnlineLeaderboard(
                lang = lang, loading = loading, lb = lb, failed = failed,
                onRetry = refresh,
            )
        }
    }
}

@Composable
private fun EmptyState(title: String, msg: String, actionLabel: String?, onAction: (() -> Unit)?) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.Start,
    ) {
        GameIcon(type = GameIcons.podium, color = line, size = 56.dp)
        Spacer(Modifier.height(12.dp))
        Text(title, style = Type.title)
        Spacer(Modifier.height(4.dp))
        Text(msg, style = Type.body, color = muted)
        // The button appears only when both a label and an action are given.
        if (actionLabel != null && onAction != null) {
            Spacer(Modifier.height(16.dp))
            SecondaryButton(actionLabel, onClick = onAction)
        }
    }
}

@Composable
private fun Segmented(
    options: List<Pair<String, String>>,
    selected: String,
    onSelect: (String) -> Unit,
) {
    val shape = RoundedCornerShape(14.dp)
    Row(
        Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth()
            .clip(shape).background(Color(0xFFDDE4EB)).padding(4.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
    ) {
        for ((key, label) in options) {
            // If selected matches no key, no segment is highlighted.
            val on = key == selected
            // Role.Tab with selected lets accessibility services announce which segment is active.
            Box(
                modifier = Modifier.weight(1f).heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(if (on) ink else Color.Transparent)
                    .pressable(onClick = { onSelect(key) })
                    .semantics { role = Role.Tab; this.selected = on },
                contentAlignment = Alignment.Center,
            ) {
                Text(label, style = Type.small, fontWeight = FontWeight.SemiBold,
                    color = if (on) Color.White else ink)
            }
        }
    }
}
