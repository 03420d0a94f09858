package kz.valdevik.game.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.tr

// ──────────────────────────────────────────────────────────────────────────────
// Ships legend
// ──────────────────────────────────────────────────────────────────────────────

@Composable
private fun ShipLegend() {
    // Each entry is (cells, label, count). The counts 4, 3, 2 and 1 make ten ships covering 1·4 +
    // 2·3 + 3·2 + 4·1 = 20 cells.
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
                // Each cell is a 16 dp square, so the canvas width grows with the ship length: a
                // 4-cell ship gets 64 dp by 16 dp.
                Canvas(Modifier.size(width = (n * 16).dp, height = 16.dp)) {
                    drawShip(n, center, size.height, false, false)
                }
                Spacer(Modifier.height(4.dp))
                // The caption shows how many of that ship there are, e.g. "×4".
                Text("$label ×$count", color = muted, style = Type.caption)
            }
        }
    }
}
