package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.LbEntry

// Top three entries, laid out second / first / third so the winner stands in the middle.
@Composable
fun Podium(top: List<LbEntry>, z: Boolean) {
    // Needs at least three entries, since index 2 is read. Bottom alignment lines the places up on
    // a common baseline, so the differing heights (112, 84, 64) read as podium steps.
    Row(Modifier.fillMaxWidth().padding(start = 0.dp, top = 12.dp, end = 0.dp, bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        val second = top[1]
        // Equal weights give each place the same width whatever its content.
        PodiumPlace(second, 2, 84.dp, Color(0xFFC9D3DD), Modifier.weight(1f), z)
        val first = top[0]
        PodiumPlace(first, 1, 112.dp, coin, Modifier.weight(1f), z)
        val third = top[2]
        PodiumPlace(third, 3, 64.dp, Color(0xFFE7B98F), Modifier.weight(1f), z)
    }
}

@Composable
private fun ChipRow(items: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        for ((key, label) in items) {
            // Only the chip whose key equals selected is highlighted. Duplicate keys would
            // highlight every match.
            val on = key == selected
            // Clip comes before background so the fill takes the rounded shape. Padding comes last
            // so it sits inside the fill and the press area. The Tab role and selected state let
            // accessibility services announce which chip is chosen.
            val mod = Modifier.heightIn(min = 40.dp).clip(RoundedCornerShape(50)).background(if (on) accentSoft else surface).border(1.dp, if (on) accent else line, RoundedCornerShape(50)).pressable { onSelect(key) }.semantics { role = androidx.compose.ui.semantics.Role.Tab; this.selected = on }.padding(horizontal = 16.dp)
            Box(mod, contentAlignment = Alignment.Center) {
                Text(label, color = if (on) accent else ink, style = Type.small, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
