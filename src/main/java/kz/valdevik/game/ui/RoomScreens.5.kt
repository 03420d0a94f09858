package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.tr

/** Full-screen notice with a single button that leads back to the games list. */
@Composable
private fun RoomMessage(
    icon: String,
    title: String,
    body: String,
    onBack: () -> Unit,
) {
    // Background is applied before padding, so the fill also covers the 24dp margin. Swapping the
    // two would leave an unpainted border around the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(bg)
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // The icon is a plain string drawn as text at 48sp, so an emoji or symbol works here
        // without an image resource.
        Text(icon, fontSize = 48.sp)
        Spacer(Modifier.height(8.dp))
        Text(title, style = Type.title, textAlign = TextAlign.Center)
        Text(body, color = muted, style = Type.body, textAlign = TextAlign.Center)
        Spacer(Modifier.height(20.dp))
        // This is the screen's only action. It spans the padded width and calls onBack directly.
        PrimaryButton(
            tr("Вернуться к играм", "Ойындарға оралу"),
            Modifier.fillMaxWidth(),
            onClick = onBack,
        )
    }
}
