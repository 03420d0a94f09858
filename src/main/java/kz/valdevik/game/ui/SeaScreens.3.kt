package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.Shot
import kz.valdevik.game.data.around
import kz.valdevik.game.data.tr

// ── a grid: optionally bind your fleet, paint hits/misses, sink flash; tap = fire
@Composable
private fun SeaGrid(ships: List<List<Int>>?, shots: Map<Int, Shot>, sunk: List<List<Int>>,
            sizeDp: Dp, onFire: ((Int) -> Unit)? = null) {
    // About 7% of the width is kept for the letter row and number column. For example 300dp gives
    // a 21dp gap, a 279dp grid and 27.9dp cells.
    val gap = sizeDp * 0.07f; val grid = sizeDp - gap; val cell = grid / 10
    // 42% of a cell, clamped to 8..13sp. A 27.9dp cell gives about 11.7sp.
    val labelSize = (cell.value * 0.42f).coerceIn(8f, 13f).sp
    // Recomputed only when the sunk list changes.
    val around = remember(sunk) { sunk.flatMap { around(it) }.toSet() }          // bomb ring around ships
    val sunkCells = remember(sunk) { sunk.flatten().toSet() }
    val haptic = LocalHapticFeedback.current
    // ── shot feedback: every new mark flashes + (on a hit) sparks + a haptic tap — not just your own ──
    var pending by remember { mutableIntStateOf(-1) }                  // my own just-fired cell…(gold glowing cursor)
    // …cleared once a mark lands on it, or ~4s after the aim pulse
    val pulse = remember { Animatable(0f) }
    LaunchedEffect(pending) {
        if (pending < 0) return@LaunchedEffect
        pulse.snapTo(0f); pulse.animateTo(1f, tween(320))
        // Keyed on `pending`, so a new aim cancels this delay. Resetting to -1 restarts the
        // effect, which then returns at once.
        kotlinx.coroutines.delay(4000); pending = -1
    }
    var fxCell by remember { mutableIntStateOf(-1) }                   // the most recently shot cell
    var fxHit by remember { mutableStateOf(false) }                    // was that shot a hit?
    val fx = remember { Animatable(1f) }                               // 0→1 reveal/burst of the latest shot
    var known by remember { mutableStateOf(shots.keys) }               // shots we've already animated
    LaunchedEffect(shots) {
        // Subtracting the previously seen keys finds marks added since the last change. Because
        // `known` starts as the first `shots` keys, marks present on first composition never
        // animate.
        val fresh = shots.keys - known; known = shots.keys
        // If several marks arrive in one update, only the first new cell gets the flash, spark and
        // haptic; the rest just appear.
        val c = fresh.firstOrNull() ?: return@LaunchedEffect
        // Clearing `pending` lets the real mark paint, because the draw skips the pending cell.
        if (c == pending) pending = -1                                  // a mark landed on my pending tap → un-arm
        // Any shot value other than MISS counts as a hit.
        fxCell = c; fxHit = shots[c] != Shot.MISS
        // This fires for any new hit, including the opponent's shots on this grid.
        if (fxHit) haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        // Hits animate for 700ms and misses for 600ms.
        fx.snapTo(0f); fx.animateTo(1f, tween(if (fxHit) 700 else 600))
    }
    Column(Modifier.width(sizeDp)) {
        Row(Modifier) {
            Spacer(Modifier.width(gap))
            "АБВГДЕЖЗИК".forEach { c -> Box(Modifier.size(cell, gap), Alignment.Center) {
                Text(c.toString(), color = muted, fontSize = labelSize, fontWeight = FontWeight.Bold, fontFamily = golos) } }
        }
        Row(Modifier) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                repeat(10) { r ->
                    Box(Modifier.size(gap, cell), Alignment.Center) {
                        Text("${r + 1}", color = muted, fontSize = labelSize, fontWeight = FontWeight.Bold,
                             fontFamily = golos, style = tabular) } }
            }
            // A single canvas, layered below; taps hit-test by position.
            val seaTap = Modifier.size(grid).clip(RoundedCornerShape(8.dp))
                .then(if (onFire != null) Modifier.pointerInput(onFire, shots, around) {
                    detectTapGestures { off ->
                        val cw = size.width / 10; val ch = size.height / 10
                        // A tap on the far right or bottom edge divides to 10, so it is clamped
                        // back to 9.
                        val col = (off.x / cw).toInt().coerceIn(0, 9); val row = (off.y / ch).toInt().coerceIn(0, 9)
                        // Cells are numbered row-major 0..99, e.g. row 3, col 4 gives 34.
                        val c = row * 10 + col
                        // Shot cells, ring cells around sunk ships and the cell already aimed are
                        // ignored, so each cell fires at most once.
                        if (c !in shots && c !in around && c != pending) {      // tap only cells still free —
                            pending = c; haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)   // aim (gold reticle)
                            onFire(c)                                           // `pending` clears once that mark lands
                        }
                    } } else Modifier)
            Canvas(modifier = seaTap.semantics { contentDescription = if (onFire != null) tr("Поле соперника, выбери клетку", "Қарсылас алаңы, ұяшықты таңда") else tr("Поле", "Алаң") },
                onDraw = seaGridDraw(ships, shots, around, pulse, fx, sunkCells, pending, fxCell, fxHit))
        }
    }
}

// Paints the sea grid. Layers: grid→pending aim→around dots→hit/miss→confirm ring→destroyed
// ships→sink flash. `pending` cell is excluded from hit/miss painting so aim reads above the underlying mark.
private fun seaGridDraw(ships: List<List<Int>>?, shots: Map<Int, Shot>, around: Set<Int>,
        pulse: Animatable<Float, AnimationVector1D>, fx: Animatable<Float, AnimationVector1D>,
        sunkCells: Set<Int>, pending: Int, fxCell: Int, fxHit: Boolean): DrawScope.() -> Unit = {
    val cw = size.width / 10; val ch = size.height / 10; val cdp = 14.dp.toPx()
    drawRect(grid, Offset.Zero, size)                                            // 1) background
    if (pending in 0..99) {                                                      // 2) pending aim (under marks)
        // Integer `%` and `/` split the index back into column and row, e.g. 34 gives x = 4·cw and
        // y = 3·ch.
        val pc = Offset((pending % 10 * cw).toFloat(), (pending / 10 * ch).toFloat())
        // `pa` runs 0.5..1 as the aim pulse plays.
        val ps = Size(cw.toFloat(), ch.toFloat()); val pa = 0.5f + 0.5f * pulse.value
        drawRect(gold.copy(alpha = 0.30f), topLeft = pc, size = ps)
        drawRect(gold.copy(alpha = 0.50f * pa), topLeft = pc, size = ps,
                 style = androidx.compose.ui.graphics.drawscope.Stroke(1.5.dp.toPx()))
        drawCircle(gold, radius = 4.dp.toPx() * (0.6f + 0.4f * pulse.value), center = pc + Offset(cw / 2f, ch / 2f))
    }
    for (c in around) { if (c !in shots) {                                       // 3) around dots
        val o = Offset((c % 10 * cw).toFloat(), (c / 10 * ch).toFloat())
        drawRect(gold.copy(alpha = 0.28f), topLeft = o, size = Size((cw * .18f), (ch * .18f)), blendMode = BlendMode.Plus,
                 style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.4.dp.toPx(), join = StrokeJoin.Round)) } }
    for ((c, s) in shots) {                                                       // 4) hit/miss marks (skip pending)
        if (c == pending) continue
        val o = Offset((c % 10 * cw).toFloat(), (c / 10 * ch).toFloat())
        if (s == Shot.MISS) { val rr = (cw * 0.16f); drawCircle(muted, (rr * fx.value).toFloat(), o + Offset(cw / 2f, ch / 2f)) }
        else {
            val line = 2.2.dp.toPx(); val inset = 5.dp.toPx() * fx.value; val col = red.copy(alpha = 0.55f + 0.45f * fx.value)
            drawLine(col, o + Offset(inset, inset), o + Offset(cw - inset, ch - inset), line, StrokeCap.Round)
            drawLine(col, o + Offset(cw - inset, inset), o + Offset(inset, ch - inset), line, StrokeCap.Round) } }
    if (fxCell in 0..99) {                                                        // 5a) persistent confirm ring
        val o = Offset((fxCell % 10 * cw).toFloat(), (fxCell / 10 * ch).toFloat())
        val ring = if (fxHit) red else gold
        // The alpha fades from 0.6 but is floored at 0.18, so the latest cell keeps a faint ring
        // after the animation ends.
        val a = (0.6f * (1f - fx.value)).coerceAtLeast(0.18f)
        drawRoundRect(ring.copy(alpha = a), topLeft = o, size = Size(cw * .92f, ch * .92f),
                      cornerRadius = androidx.compose.ui.geometry.CornerRadius(3.dp.toPx()),
                      style = androidx.compose.ui.graphics.drawscope.Stroke(1.6.dp.toPx())) }
    ships?.forEach { cells -> if (cells.all { it in sunkCells }) cells.forEach { c ->   // 5) destroyed ships
        val o = Offset((c % 10 * cw).toFloat(), (c / 10 * ch).toFloat())
        drawRect(deepWave, topLeft = o, size = Size(cw.toFloat(), ch.toFloat()))
        drawRect(red.copy(alpha = 0.4f), topLeft = o, size = Size(cw.toFloat(), ch.toFloat()), style = androidx.compose.ui.graphics.drawscope.Stroke(1.2.dp.toPx())) } }
    if (fxCell in 0..99) {                                                        // 6) sink flash
        val o = Offset((fxCell % 10 * cw).toFloat(), (fxCell / 10 * ch).toFloat())
        if (fxHit) {
            // The flash fades from 0.9 alpha to nothing as `fx` reaches 1.
            drawRect(gold.copy(alpha = 0.9f * (1f - fx.value)), topLeft = o, size = Size(cw.toFloat(), ch.toFloat()), blendMode = BlendMode.Plus)
            drawCircle(papyrus, (cdp * 0.3f * fx.value).toFloat(), o + Offset(cw / 2f, ch / 2f), alpha = (1f - fx.value).toFloat(), blendMode = BlendMode.Plus)
            drawCircle(red, cdp * 0.55f * fx.value, o + Offset(cw / 2f, ch / 2f), alpha = (0.9f * (1f - fx.value)).toFloat(), blendMode = BlendMode.Plus)
        } else {
            drawCircle(muted.copy(alpha = 0.8f * (1f - fx.value)), cdp * 0.3f + cdp * 0.9f * fx.value, o + Offset(cw / 2f, ch / 2f))
        } }
}
