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
import kz.valdevik.game.data.TaskDef
import kz.valdevik.game.data.tr

/**
 * Renders one task card; a task in vm.claimed counts as done and the claim button is offered only
 * while vm.canClaim(t) holds.
 */
@Composable fun TaskRow(vm: GameViewModel, t: TaskDef) {
    val done = t.id in vm.claimed
    val claimable = vm.canClaim(t)
    // The border switches to the success colour whenever the reward can be claimed, so ready tasks
    // stand out even before the button.
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(surface).border(1.dp, if (claimable) success else line, RoundedCornerShape(18.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(if (done) accentSoft else bg), contentAlignment = Alignment.Center) {
            GameIcon(taskIcon(t), if (done) accent else ink, 22.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.title, style = Type.bodyStrong, color = if (done) muted else ink, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            if (t.goal > 1 && !done) {
                // Fraction of the goal, e.g. progress 3 with goal 5 gives 0.6; the empty lambda
                // draws no stop dot.
                LinearProgressIndicator(progress = { vm.progress(t).toFloat() / t.goal }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)), color = success, trackColor = line, drawStopIndicator = {})
                Spacer(Modifier.height(5.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Coins are always shown, gems only when positive.
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 14.dp); Text(" ${t.coins}", style = Type.caption.merge(tabular), color = coinInk, fontWeight = FontWeight.Bold)
                if (t.gems > 0) { Spacer(Modifier.width(10.dp)); GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 14.dp); Text(" ${t.gems}", style = Type.caption.merge(tabular), color = Color(0xFF3F5BA9), fontWeight = FontWeight.Bold) }
                if (t.goal > 1 && !done) { Spacer(Modifier.width(10.dp)); Text(tr("${vm.progress(t)} из ${t.goal}", "${vm.progress(t)} / ${t.goal}"), style = Type.caption.merge(tabular), color = muted) }
            }
        }
        Spacer(Modifier.width(8.dp))
        // done is tested first, so a claimed task shows the label even if canClaim still returns
        // true.
        when {
            done -> Text(tr("Получено", "Алынды"), style = Type.caption, color = accent)
            // The minimum height of 44dp keeps the tap area usable.
            claimable -> Box(Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(success).pressable { vm.claim(t) }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) { Text(tr("Забрать", "Алу"), style = Type.bodyStrong, color = Color.White, fontSize = 14.sp) }
            else -> {}
        }
    }
}
