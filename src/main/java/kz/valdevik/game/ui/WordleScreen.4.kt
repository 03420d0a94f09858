package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.LetterState
import kotlinx.coroutines.delay
import kotlin.math.sin

private fun wordleRoundHintClick(
    rows: SnapshotStateList<List<LetterState>>, evaluatedRows: SnapshotStateList<Int>, viewModel: GameViewModel,
    hintUsedThisRound: MutableState<Boolean>, hintedLetter: MutableState<String>
) {
    wordleRoundUseHint(rows, evaluatedRows, viewModel, hintUsedThisRound, hintedLetter)
}

private fun Modifier.shakeNudge(t: Float): Modifier = graphicsLayer {
    // One full sine wave over t from 0 to 1, shrinking linearly to zero; at t = 0.25 the offset is
    // 1 × 0.75 × 18 = 13.5 px.
    translationX = sin(t * Math.PI.toFloat() * 2f) * (1f - t) * 18f
}

private fun tileColor(s: LetterState): Color = when (s) {
    LetterState.CORRECT -> tileCorrect
    LetterState.PRESENT -> tilePresent
    LetterState.ABSENT -> tileAbsent
    else -> Color.White
}

@Composable
private fun Tile(char: Char?, state: LetterState, flip: Boolean, delayMs: Long, modifier: Modifier) {
    // Every LetterState from ABSENT onward in declaration order counts as evaluated, so reordering
    // the enum changes which tiles flip.
    val settled = state.ordinal >= LetterState.ABSENT.ordinal
    // Keyed on state and flip so a change starts a fresh animation; settled tiles that should not
    // flip start at 180 and show their colour at once.
    val rotation = remember(state, flip) { Animatable(if (flip && settled) 0f else 180f) }
    LaunchedEffect(state, flip) {
        if (flip && settled) {
            // delayMs staggers the flips so the tiles of a row turn one after another.
            delay(delayMs)
            rotation.animateTo(180f, androidx.compose.animation.core.tween(420))
        }
    }
    // Not keyed, so the same scale animation is reused each time a letter is typed.
    val pop = remember { Animatable(1f) }
    LaunchedEffect(char, state) {
        if (char != null && state == LetterState.TYPING) {
            // Only typed letters pop, growing 12% and settling back over 110 ms.
            pop.snapTo(1.12f); pop.animateTo(1f, androidx.compose.animation.core.tween(110))
        }
    }
    val showBack = rotation.value >= 90f
    // Until the flip passes halfway, an evaluated tile still looks like a typed one
    val displayed = if (showBack || !settled) state else LetterState.TYPING
    val fill = tileColor(displayed)
    val border = when (displayed) {
        LetterState.EMPTY -> tileBorder
        LetterState.TYPING -> ink.copy(alpha = 0.6f)
        else -> fill
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .graphicsLayer {
                // Past 90 degrees the back face is drawn, so 180 is subtracted to keep its letter
                // upright; for example, 135 becomes -45.
                rotationX = if (showBack) rotation.value - 180f else rotation.value
                scaleX = pop.value; scaleY = pop.value
                // Scaled by density so the flip perspective looks the same on every screen.
                cameraDistance = 14f * density
            }
            .clip(shape)
            .background(fill)
            .border(2.dp, border, shape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = char?.toString() ?: "",
            color = when (displayed) {
                LetterState.CORRECT, LetterState.ABSENT -> Color.White
                LetterState.PRESENT -> tilePresentInk
                else -> ink
            },
            fontSize = 28.sp, fontFamily = Golos, fontWeight = FontWeight.Black
        )
    }
}

@Composable
private fun Keyboard(keyStates: Map<Char, LetterState>, onLetter: (Char) -> Unit, onEnter: () -> Unit, onBack: () -> Unit) {
    KbRow(listOf("Й", "Ц", "У", "К", "Е", "Н", "Г", "Ш", "Щ", "З", "Х"), keyStates, onLetter)
    KbRow(listOf("Ф", "Ы", "В", "А", "П", "Р", "О", "Л", "Д", "Ж", "Э"), keyStates, onLetter)
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Enter and Backspace take 1.5 of the row's 10 weight units each, and the seven letters
        // share 7.
        Box(modifier = Modifier.weight(1.5f)) { KbKey("⏎") { onEnter() } }
        KbRow(listOf("Я", "Ч", "С", "М", "И", "Б", "Ю"), keyStates, onLetter, Modifier.weight(7f))
        Box(modifier = Modifier.weight(1.5f)) { KbKey("⌫") { onBack() } }
    }
}

@Composable
private fun KbRow(letters: List<String>, keyStates: Map<Char, LetterState>, onLetter: (Char) -> Unit, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth().padding(horizontal = 2.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        for (w in letters) {
            // Key colours are looked up by the label's first character, so keyStates must use the
            // same uppercase letters.
            val ch = w[0]
            KbKey(w, keyStates[ch] ?: LetterState.EMPTY, Modifier.weight(1f)) { onLetter(ch) }
        }
    }
}

@Composable
private fun KbKey(label: String, state: LetterState = LetterState.EMPTY, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val bg = when (state) {
        LetterState.CORRECT -> tileCorrect
        LetterState.PRESENT -> tilePresent
        LetterState.ABSENT -> tileAbsent
        else -> keyDefaultBg
    }
    val textColor = when (state) {
        LetterState.CORRECT, LetterState.ABSENT -> Color.White
        LetterState.PRESENT -> tilePresentInk
        else -> ink
    }
    Box(
        modifier = modifier.height(54.dp).clip(RoundedCornerShape(8.dp)).background(bg).clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = textColor, fontSize = 14.sp, fontFamily = Golos, fontWeight = FontWeight.ExtraBold)
    }
}
