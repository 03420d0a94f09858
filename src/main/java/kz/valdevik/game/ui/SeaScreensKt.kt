package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kz.valdevik.game.data.Shot

private val ShipColor = Color(0xFF5F7FA0)

private val HitColor = Color(0xFFE5483C)
private val KillColor = Color(0xFF8E1F17)


private fun shipTint(c: Color, dead: Boolean): Color = if (dead) lerp(c, KillColor, 0.72f) else c

private operator fun Offset.component1(): Float = x

private operator fun Offset.component2(): Float = y

private fun DrawScope.drawGridContent(
    ships: List<List<Int>>,
    shots: Map<Int, Shot>,
    markers: Set<Int>,
    hitPulseT: Animatable<Float, *>,
    flashT: Animatable<Float, *>,
    sunk: Set<Int>,
    hoverCell: Int,
    flashCell: Int,
    flashHit: Boolean,
) {
    // The cell size is one tenth of the width, e.g. a width of 400 gives cs = 40. Cells are
    // numbered row·10 + column.
    val cs = size.width / 10f

    drawRect(Brush.verticalGradient(listOf(Color(0xFFE6F4FA), Color(0xFFC9E4F1))))

    val seaTint = Color.White.copy(alpha = 0.55f)
    val gridLine = Color.White.copy(alpha = 0.8f)

    for (r in 0 until 10) {
        for (c in 0 until 10) {
            // Wave marks go only where (r + c) % 3 == 0, which makes a diagonal pattern.
            if ((r + c) % 3 == 0) {
                drawArc(
                    color = seaTint,
                    startAngle = 200f,
                    sweepAngle = 140f,
                    useCenter = false,
                    topLeft = Offset(c * cs + cs * 0.25f, r * cs + cs * 0.62f - cs * 0.12f),
                    size = Size(cs * 0.50f, cs * 0.24f),
                    style = Stroke(width = cs * 0.04f, cap = StrokeCap.Butt, join = StrokeJoin.Miter)
                )
            }
        }
    }

    // Only the nine inner lines are drawn, so no line runs along the outer edge.
    for (i in 1 until 10) {
        drawLine(gridLine, Offset(i * cs, 0f), Offset(i * cs, size.height), 1f)
        drawLine(gridLine, Offset(0f, i * cs), Offset(size.width, i * cs), 1f)
    }

    for (shipCells in ships) {
        val rs = shipCells.map { it / 10 }
        val cols = shipCells.map { it % 10 }
        // The centre is the midpoint of the ship's bounding box, e.g. cells 23, 24, 25 give x =
        // (3+5+1)·cs/2 = 4.5cs and y = 2.5cs. Each ship needs at least one cell, because min() and
        // max() throw on an empty list.
        val center = Offset(
            (cols.min() + cols.max() + 1) * cs / 2f,
            (rs.min() + rs.max() + 1) * cs / 2f,
        )
        // A one-cell ship always counts as horizontal, since it needs more than one cell to be
        // vertical.
        val isVertical = shipCells.size > 1 && cols.min() == cols.max()
        // A ship is drawn as sunk when all its cells are in the sunk set or were all hit with KILL
        val destroyed = shipCells.all { it in sunk } || shipCells.all { shots[it] == Shot.KILL }
        drawShip(shipCells.size, center, cs, isVertical, destroyed)
    }

    // Shots are drawn after ships so the marks sit on top of the hulls.
    shots.forEach { (cell, result) ->
        val p = cellCenter(cs, cell)
        val (cx, cy) = p
        when (result) {
            Shot.MISS -> {
                drawCircle(Color(0xFF4F86AD).copy(alpha = 0.85f), cs * 0.11f, Offset(cx, cy))
                drawCircle(
                    Color.White.copy(alpha = 0.7f), cs * 0.20f, Offset(cx, cy),
                    style = Stroke(cs * 0.04f)
                )
            }
            Shot.HIT, Shot.KILL -> {
                if (result == Shot.HIT) {
                    drawCircle(Color(0xFFF2B632).copy(alpha = 0.55f), cs * 0.40f, Offset(cx, cy))
                }
                val l = cs * 0.24f
                val armColor = if (result == Shot.KILL) Color.White else HitColor
                val sw = cs * 0.11f
                drawLine(armColor, Offset(cx - l, cy - l), Offset(cx + l, cy + l), sw, cap = StrokeCap.Round)
                drawLine(armColor, Offset(cx - l, cy + l), Offset(cx + l, cy - l), sw, cap = StrokeCap.Round)
            }
            else -> Unit
        }
    }

    // Markers are skipped on cells that already hold a shot.
    markers.forEach { cell ->
        if (cell !in shots) {
            drawCircle(ShipColor.copy(alpha = 0.35f), cs * 0.07f, cellCenter(cs, cell))
        }
    }

    // A negative hoverCell means there is no hover, and cells already shot get no aim mark.
    if (hoverCell >= 0 && hoverCell !in shots) {
        val cp = cellCenter(cs, hoverCell)
        val (hx, hy) = cp
        drawRect(Color(0xFFF2B632).copy(alpha = 0.5f), Offset(hx - cs / 2, hy - cs / 2), Size(cs, cs))
        val t = hitPulseT.value
        // The ring shrinks as the pulse runs, from 1.3·cs at t = 0 to 0.42·cs at t = 1.
        val ring = cs * (1.3f - t * 0.88f)
        drawCircle(
            HitColor, ring, Offset(hx, hy),
            style = Stroke(cs * 0.08f)
        )
        val arm = cs * 0.16f
        val sw2 = cs * 0.07f
        // Four short ticks cross the ring at left, right, top and bottom, so they follow its
        // radius.
        drawLine(HitColor, Offset(hx - ring - arm, hy), Offset(hx - ring + arm, hy), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx + ring - arm, hy), Offset(hx + ring + arm, hy), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx, hy - ring - arm), Offset(hx, hy - ring + arm), sw2, cap = StrokeCap.Round)
        drawLine(HitColor, Offset(hx, hy + ring - arm), Offset(hx, hy + ring + arm), sw2, cap = StrokeCap.Round)
    }

    // The flash is drawn only while flashT is below 1. p is its progress and q = 1 − p fades it
    // out.
    if (flashCell >= 0 && flashT.value < 1f) {
        val center = cellCenter(cs, flashCell)
        val hx = center.x
        val hy = center.y
        val p = flashT.value
        val q = 1f - p
        if (flashHit) {
            drawCircle(Color(0xFFF2B632).copy(alpha = 0.9f * q), cs * (0.3f + p * 0.6f), Offset(hx, hy))
            drawCircle(HitColor.copy(alpha = q), cs * (0.15f + p * 0.35f), Offset(hx, hy))
            for (i in 0 until 8) {
                val a = Math.toRadians(20.0 + 45 * i)
                val s0 = cs * (0.35f + p * 0.55f)
                // Each ray's length is 0.28·cs·q, so the rays shrink to nothing as the flash ends.
                val s1 = 0.28f * cs * q + s0
                drawLine(
                    Color(0xFFF2B632).copy(alpha = q),
                    Offset(hx + (s0 * cos(a)).toFloat(), hy + (s0 * sin(a)).toFloat()),
                    Offset(hx + (s1 * cos(a)).toFloat(), hy + (s1 * sin(a)).toFloat()),
                    strokeWidth = cs * 0.08f,
                    cap = StrokeCap.Round
                )
            }
        } else {
            drawCircle(
                Color.White.copy(alpha = q), cs * (0.15f + p * 0.75f), Offset(hx, hy),
                style = Stroke(cs * 0.07f)
            )
            drawCircle(
                Color(0xFF4F86AD).copy(alpha = q), cs * (0.1f + p * 0.45f), Offset(hx, hy),
                style = Stroke(cs * 0.06f)
            )
            for (i in 0 until 6) {
                val a = Math.toRadians(30.0 + 60 * i)
                val d = cs * (0.2f + p * 0.55f)
                // sin(p·π) is zero at the start and end and peaks at p = 0.5, so the droplets rise
                // and fall back on screen, where y grows downward.
                val arc = cs * 0.25f * sin(p * PI).toFloat()
                // The extra 0.5 keeps the droplet radius above zero as q nears 0.
                drawCircle(
                    Color(0xFF4F86AD).copy(alpha = q),
                    cs * 0.07f * q + 0.5f,
                    Offset(hx + (d * cos(a)).toFloat(), hy + (d * sin(a)).toFloat() - arc)
                )
            }
        }
    }
}

// Centre of a cell on the 10x10 grid for the given cell size
private fun cellCenter(cs: Float, cell: Int) =
    Offset(cell % 10 * cs + cs / 2, cell / 10 * cs + cs / 2)
