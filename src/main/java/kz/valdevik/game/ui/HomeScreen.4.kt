package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.tr

// Chest row on the home screen: reward icon, progress bar, counters and claim button.
@Composable
private fun ChestRow(model: GameViewModel) {
    val main = model.tasks.main
    // Counts main tasks whose id is in the claimed set, so done is always between 0 and main.size.
    val done = main.count { it.id in model.claimed }
    // The chest is marked opened by the "chest" key in the same claimed set as task ids.
    val open = "chest" in model.claimed
    // Readiness is taken from the model and is not worked out from done here.
    val ready = model.chestReady
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(if (ready) Color(0xFFFFF4D6) else surface)
            .border(if (ready) 2.dp else 1.dp, if (ready) Color(0xFFD99A0B) else line, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                .background(if (open) accentSoft else bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (open) "🎁" else "🧰", fontSize = 24.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr("Сундук за все 5 заданий", "Барлық 5 тапсырма үшін сандық"), style = Type.bodyStrong, color = if (open) muted else ink, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            // Once opened, the progress bar and the counter are hidden. The bar fills done /
            // main.size, so 3 of 5 gives 0.6.
            if (!open) {
                // Сколько задач уже сделано.
                LinearProgressIndicator(
                    progress = { done.toFloat() / main.size },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = Color(0xFFD99A0B), trackColor = line,
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(5.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 14.dp)
                // The reward amounts are fixed text, not read from the model, and stay visible
                // after opening.
                Text(" 50", style = Type.caption.merge(tabular), color = coinInk, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 14.dp)
                Text(" 3", style = Type.caption.merge(tabular), color = Color(0xFF3F5BA9), fontWeight = FontWeight.Bold)
                if (!open) {
                    Spacer(Modifier.width(10.dp))
                    Text(tr("$done из ${main.size}", "$done / ${main.size}"), style = Type.caption.merge(tabular), color = muted)
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        // Only one trailing element is shown: a label when opened, a button when ready, and
        // nothing otherwise.
        if (open) {
            Text(tr("Открыт", "Ашылды"), style = Type.caption, color = accent)
        } else if (ready) {
            // The 44dp minimum height keeps the tap target usable. claimChest is reachable only
            // while ready and not opened.
            Box(
                Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFD99A0B))
                    .pressable { model.claimChest() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("Открыть", "Ашу"), style = Type.bodyStrong, color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp)
            }
        }
    }
}
