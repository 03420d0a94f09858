package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.LbEntry
import kz.valdevik.game.data.tr

// Podium place item: a column showing an avatar, the player's name, points and a rank number
// on a stitched felt panel.
@Composable
private fun PodiumPlace(
    entry: LbEntry, place: Int, height: Dp, color: Color, modifier: Modifier, coins: Boolean,
) {
    Column(
        modifier.semantics(mergeDescendants = true) {
            contentDescription = tr("$place место: ${entry.name}, ", "$place-орын: ${entry.name}, ") +
                amountText(entry.points, coins)
        },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // First place gets a larger avatar (62dp vs 54dp), and the player's own entry is ringed in
        // the accent color.
        AvatarBubble(entry.avatar, if (place == 1) 62.dp else 54.dp,
            if (entry.me) accent else Color.White)
        Spacer(Modifier.height(4.dp))
        // One line with ellipsis, so a long name cannot wrap and make this column taller.
        Text(entry.name, style = Type.small, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        Amount(entry.points, coins, Type.caption, muted)
        Spacer(Modifier.height(6.dp))
        // clip must come before background so the fill gets the rounded top corners. The stitch
        // radius matches the 14dp corner radius so the dashes follow the edge.
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                .background(color)
                .stitched(Color.White.copy(0.7f), radius = 14.dp, dash = 5.dp, width = 1.2.dp),
            contentAlignment = Alignment.TopCenter,
        ) {
            Text("$place", color = ink, fontSize = 30.sp, fontWeight = FontWeight.Black,
                fontFamily = golos, modifier = Modifier.padding(top = 10.dp))
        }
    }
}
