package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kz.valdevik.game.data.CalDay
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.TaskDef
import kz.valdevik.game.data.TaskTier
import kz.valdevik.game.data.tr

/**
 * Any other status falls back to the bare day number.
 */
private fun dayLabel(d: CalDay) = when (d.status) {
    "repaired" -> "${d.day} число: отыграно на следующий день".tr("${d.day}-күн: келесі күні қалпына келтірілді")
    "missed"   -> "${d.day} число: пропущено".tr("${d.day}-күн: өткізілді")
    "pending"  -> "${d.day} число: пропуск, отыграй сегодня".tr("${d.day}-күн: өткізілді, бүгін қалпына келтір")
    "frozen"   -> "${d.day} число: закрыто заморозкой".tr("${d.day}-күн: мұздатумен жабылды")
    "full"     -> "${d.day} число: засчитано".tr("${d.day}-күн: есептелді")
    else       -> "${d.day} число".tr("${d.day}-күн")
}

/**
 * A null label adds no content description to the disc.
 */
@Composable
private fun NodeDisc(
    x: Dp,
    y: Dp,
    size: Dp,
    color: Color,
    label: String? = null,
    content: @Composable () -> Unit,
) {
    val half = size / 2
    // The disc is centred on (x, y); translucent discs get no shadow.
    Box(
        Modifier.offset(x - half, y - half).then(if (label != null) Modifier.semantics { contentDescription = label } else Modifier).size(size).shadow(if (color.alpha < 1f) 0.dp else 3.dp, CircleShape).clip(CircleShape)
            .background(Brush.verticalGradient(listOf(lerp(color, Color.White, 0.35f), color)))
            .stitched(if (color == Color.White) ink.copy(0.35f) else Color.White.copy(0.7f), half, 3.dp, strokeW = 1.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

private fun taskIcon(t: TaskDef) = when {
    t.id == "login" -> GameIcons.person
    t.id == "fast" -> GameIcons.bolt
    t.group == "any" -> GameIcons.play
    t.group == "wordle" -> GameIcons.tiles
    t.group == "quiz" -> GameIcons.bulb
    // Order matters: the id checks for "login" and "fast" win over any group match, and an id
    // starting with "seaOnline" gets the podium whatever its group.
    t.group == "room" || t.id.startsWith("seaOnline") -> GameIcons.podium
    else -> if (t.tier == TaskTier.HARD) GameIcons.trophy else GameIcons.tasks
}

@Composable
fun TaskList(vm: GameViewModel, sortByClaimed: Boolean) {
    val main = vm.tasks.main
    // sortedBy on a Boolean is stable, so unclaimed tasks come first and claimed ones sink to the
    // end, each group keeping its original order.
    val list = if (sortByClaimed) main.sortedBy { it.id in vm.claimed } else main
    list.forEach { TaskRow(vm, it); Spacer(Modifier.height(8.dp)) }
    ChestRow(vm)
    Spacer(Modifier.height(18.dp))
    Text("Бонус: с соперником".tr("Бонус: қарсыласпен"), color = ink, style = Type.bodyStrong)
    Text("Для сундука не нужен — если друг в сети.".tr("Сандыққа керек емес — досың желіде болса."), color = muted, style = Type.small)
    Spacer(Modifier.height(8.dp))
    // The bonus task sits after the chest row and is never re-sorted by claimed state.
    TaskRow(vm, vm.tasks.bonus)
}
