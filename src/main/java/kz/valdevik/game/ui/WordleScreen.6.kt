package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.Reward

// A key of the on-screen keyboard: shows the icon when one is given, otherwise the text label.
@Composable
private fun Key(
    text: String,
    modifier: Modifier,
    background: Color,
    color: Color,
    fontSize: TextUnit,
    onClick: () -> Unit,
    icon: ImageVector? = null,
    description: String = text,
) = Box(
    modifier
        .clip(RoundedCornerShape(8.dp))
        .background(background)
        .clickable(onClick = onClick)
        .semantics { contentDescription = description },
    contentAlignment = Alignment.Center,
) {
    // The icon takes precedence over the text, but the text still serves as the default content
    // description. The icon is always 24.dp whatever fontSize is, and maxLines = 1 keeps a label
    // from wrapping inside the key.
    if (icon != null) GameIcon(icon, color, 24.dp) else Text(
        text,
        color = color,
        fontSize = fontSize,
        fontWeight = FontWeight.Bold,
        fontFamily = golos,
        maxLines = 1,
    )
}

/**
 * Writing through intValue updates the state without boxing the Int, and composables that read it
 * recompose.
 */
private fun assignIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignText(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * A null value is accepted and stored as is.
 */
private fun assignReward(state: MutableState<Reward?>, value: Reward?) {
    state.value = value
}

/**
 * A null value is accepted and stored as is.
 */
private fun assignSecondText(state: MutableState<String?>, value: String?) {
    state.value = value
}

private fun assignRoundIndex(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun assignCounter(state: MutableIntState, value: Int) {
    state.intValue = value
}
