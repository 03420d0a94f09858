package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kz.valdevik.game.data.CalDay
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.gameToday

private fun Modifier.stage(animations: List<Animatable<Float, AnimationVector1D>>, i: Int) = graphicsLayer {
    alpha = animations[i].value
    // At 0 the item is invisible and 12dp lower; at 1 it is fully shown in place.
    translationY = (1f - animations[i].value) * 12.dp.toPx()
}

@Composable
private fun QuickTile(vector: ImageVector, title: String, subtitle: String, modifier: Modifier = Modifier, active: Boolean = false, onClick: () -> Unit) {
    Row(
        modifier.heightIn(min = 64.dp).clip(RoundedCornerShape(18.dp)).background(surface)
            .border(1.dp, if (active) success else line, RoundedCornerShape(18.dp)).pressable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(if (active) accentSoft else bg), contentAlignment = Alignment.Center) {
            GameIcon(vector, tint = if (active) accent else ink, size = 22.dp)
        }
        Spacer(Modifier.width(10.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, style = Type.bodyStrong, fontWeight = FontWeight.Bold)
            Text(subtitle, style = Type.caption, color = if (active) accent else muted, maxLines = 2)
        }
    }
}

private fun DrawScope.poly(vararg p: Float): Path {
    val path = Path()
    // Takes x,y pairs as fractions of the draw size and needs an even count of at least two.
    path.moveTo(p[0] * size.width, p[1] * size.height)
    var i = 2
    while (i < p.size) { path.lineTo(p[i] * size.width, p[i + 1] * size.height); i += 2 }
    path.close()
    return path
}

// Узкий волнистый проход.
private fun trailAt(t: Float): Offset {
    // Returns fractions of the canvas. At t=0 the sine is -1, so x = 0.46 - 0.39 = 0.07 and y =
    // 0.93; at t=1 the sine is 0, so x = 0.68 and y = 0.29. The wave narrows as t grows.
    val x = 0.46f + 0.22f * t + (0.05f + 0.34f * (1.0 - t).pow(1.3).toFloat()) * sin((t * (4.5 * PI) - PI / 2).toFloat())
    val y = 0.93f - 0.64f * t
    return Offset(x, y)
}

// Точки следов равномерно по длине пути.
private fun trailNodes(n: Int, aspect: Float): List<Offset> {
    val seg = 600
    val pts = List(seg + 1) { trailAt(it / seg.toFloat()) }
    val cum = FloatArray(pts.size)
    for (i in 1 until pts.size) {
        // x is scaled by the aspect ratio so that spacing is even on the screen, not in fraction
        // units.
        val dx = (pts[i].x - pts[i - 1].x) * aspect
        val dy = pts[i].y - pts[i - 1].y
        cum[i] = cum[i - 1] + sqrt(dx * dx + dy * dy)
    }
    val total = cum.last()
    return List(n) { k ->
        val target = if (n == 1) 0f else total * k / (n - 1)
        var i = 0
        // Returns the first sample whose running length reaches the target, so the last node is
        // always the end of the path.
        while (i < cum.lastIndex && cum[i + 1] < target) i++
        pts[(i + 1).coerceAtMost(pts.lastIndex)]
    }
}

private fun mapDays(vm: GameViewModel): List<CalDay> {
    // A non-empty season calendar wins. Otherwise the current month is built, and only today
    // carries steps.
    val cal = vm.season?.calendar?.days?.takeIf { it.isNotEmpty() }
    if (cal != null) return cal
    val today = gameToday()
    return (1..today.lengthOfMonth()).map { d ->
        CalDay(
            d, if (d == today.dayOfMonth) vm.todaySteps else 0,
            if (d == today.dayOfMonth) "today" else if (d < today.dayOfMonth) "off" else "future",
        )
    }
}
