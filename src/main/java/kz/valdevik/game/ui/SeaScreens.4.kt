package kz.valdevik.game.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform

// Draws a ship of the given length in cells; the tint depends on whether the ship is dead.
private fun DrawScope.drawShip(
    variant: Int, center: Offset, cellSize: Float, vertical: Boolean, dead: Boolean,
) {
    // The shadow is never passed through shipTint, so dead and live ships cast the same shadow.
    val shadow = Color.Black.copy(alpha = 0.13f)
    // Every shape is laid out along the x axis. A vertical ship is the same drawing turned 90°
    // about its centre, so start and end stay symmetric around it.
    withTransform({ rotate(if (vertical) 90f else 0f, pivot = center) }) {
        // The ship spans variant cells centred on center. For example, variant 4 with cellSize 40
        // gives len 160, start = center.x - 80 and end = center.x + 80.
        val len = cellSize * variant
        val start = center.x - len / 2f
        val end = center.x + len / 2f
        val midY = center.y
        // Any variant other than 1, 2 or 3 falls through to the battleship shape, still sized by
        // len.
        when (variant) {
            1 -> {
                // Патруль: спасательный круг
                val r = cellSize * 0.32f
                // The shadow ring is drawn first and offset down-right, so the white ring covers
                // all but its lower edge.
                drawCircle(shadow, r, center + Offset(cellSize * 0.03f, cellSize * 0.05f), style = Stroke(cellSize * 0.16f))
                drawCircle(shipTint(Color.White, dead), r, center, style = Stroke(cellSize * 0.16f))
                val ringC = shipTint(Color(0xFFE5483C), dead)
                // The four 40° red arcs start at 25°, 115°, 205° and 295°, so each is centred on a
                // diagonal (25 + 20 = 45°).
                repeat(4) { i ->
                    drawArc(
                        ringC, i * 90f + 25f, 40f, useCenter = false,
                        topLeft = center - Offset(r, r), size = Size(r * 2, r * 2),
                        style = Stroke(cellSize * 0.16f),
                    )
                }
                // Thin outlines at r plus and minus half the ring stroke trace its outer and inner
                // edges.
                drawCircle(Color.Black.copy(alpha = 0.18f), r + cellSize * 0.16f / 2, center, style = Stroke(cellSize * 0.02f))
                drawCircle(Color.Black.copy(alpha = 0.18f), r - cellSize * 0.16f / 2, center, style = Stroke(cellSize * 0.02f))
            }
            2 -> {
                // Эсминец: лодка с вёслами
                val bulb = cellSize * 0.1f
                // A quadratic curve reaches half its control offset at mid-span. The 0.72-cell
                // control points therefore give a hull 0.36 cell above and below midY, and the
                // bridge's 0.54 gives 0.27.
                val hull = Path().apply {
                    moveTo(start + bulb, midY)
                    quadraticBezierTo(center.x, midY - cellSize * 0.72f, end - bulb, midY)
                    quadraticBezierTo(center.x, midY + cellSize * 0.72f, start + bulb, midY)
                    close()
                }
                val bridge = Path().apply {
                    moveTo(start + bulb * 2.4f, midY)
                    quadraticBezierTo(center.x, midY - cellSize * 0.54f, end - bulb * 2.4f, midY)
                    quadraticBezierTo(center.x, midY + cellSize * 0.54f, start + bulb * 2.4f, midY)
                    close()
                }
                val stripe = shipTint(Color(0xFF8A5528), dead)
                // The oars are drawn before the hull so the hull covers their inner ends.
                drawLine(stripe, Offset(center.x + bulb, midY - cellSize * 0.18f), Offset(center.x - cellSize * 0.3f, midY - cellSize * 0.46f), cellSize * 0.06f, StrokeCap.Round)
                drawLine(stripe, Offset(center.x + bulb, midY + cellSize * 0.18f), Offset(center.x - cellSize * 0.3f, midY + cellSize * 0.46f), cellSize * 0.06f, StrokeCap.Round)
                translate(cellSize * 0.03f, cellSize * 0.05f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFFB9783F), dead))
                drawPath(bridge, shipTint(Color(0xFFE2AE72), dead))
                listOf(-0.32f, 0.32f).forEach { f ->
                    val x = center.x + cellSize * f
                    drawLine(stripe, Offset(x, midY - cellSize * 0.2f), Offset(x, midY + cellSize * 0.2f), cellSize * 0.09f, StrokeCap.Round)
                }
            }
            3 -> {
                // Крейсер: белый корпус с рубкой
                val bulb = cellSize * 0.1f
                val hull = Path().apply {
                    moveTo(start + bulb, midY - cellSize * 0.32f)
                    // The sides run straight until 0.32 of the length from the end, then curve to
                    // a point at end - bulb.
                    lineTo(end - len * 0.32f, midY - cellSize * 0.32f)
                    quadraticBezierTo(end - bulb * 1.5f, midY - cellSize * 0.32f * 0.8f, end - bulb, midY)
                    quadraticBezierTo(end - bulb * 1.5f, midY + cellSize * 0.32f * 0.8f, end - len * 0.32f, midY + cellSize * 0.32f)
                    lineTo(start + bulb, midY + cellSize * 0.32f)
                    close()
                }
                // блок на корме
                drawRoundRect(shipTint(Color(0xFF3A4656), dead), Offset(start + cellSize * 0.02f, midY - cellSize * 0.12f), Size(cellSize * 0.14f, cellSize * 0.24f), cornerRadius = CornerRadius(cellSize * 0.05f))
                // This comes after the stern block, and the hull starts at start + bulb. It covers
                // that block from 0.1 to 0.16 cell, leaving only the part behind the stern
                // visible.
                translate(cellSize * 0.03f, cellSize * 0.05f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFFF7F9FB), dead))
                // The outline goes on after the fill so the fill cannot hide its inner half.
                drawPath(hull, shipTint(Color(0xFF1D5F86), dead), style = Stroke(cellSize * 0.06f))
                // полоса вдоль палубы
                drawLine(shipTint(Color(0xFFE5483C), dead), Offset(start + bulb * 2f, midY), Offset(center.x - len * 0.12f, midY), cellSize * 0.07f, StrokeCap.Round)
                // рубка с окном
                val bw = len * 0.3f
                val db = cellSize * 0.06f
                drawRoundRect(shipTint(Color(0xFF2C3E57), dead), Offset(center.x - bw * 0.35f, midY - cellSize * 0.32f * 0.62f), Size(bw, cellSize * 0.32f * 1.24f), cornerRadius = CornerRadius(cellSize * 0.12f))
                drawRoundRect(shipTint(Color(0xFF8CC3E3), dead), Offset(center.x - bw * 0.35f + bw * 0.62f, midY - cellSize * 0.32f * 0.48f), Size(bw * 0.24f, cellSize * 0.32f * 0.96f), cornerRadius = CornerRadius(db))
            }
            else -> {
                // Линкор: корпус с надстройкой и орудийными башнями
                val bow = cellSize * 0.08f
                val hull = Path().apply {
                    // The stern corners are rounded by curves that begin 0.36 × 0.4 cell in from
                    // start + bow.
                    moveTo(start + bow + cellSize * 0.36f * 0.4f, midY - cellSize * 0.36f)
                    lineTo(end - len * 0.22f, midY - cellSize * 0.36f)
                    quadraticBezierTo(end - bow * 1.2f, midY - cellSize * 0.18f, end - bow, midY)
                    quadraticBezierTo(end - bow * 1.2f, midY + cellSize * 0.18f, end - len * 0.22f, midY + cellSize * 0.36f)
                    lineTo(start + bow + cellSize * 0.36f * 0.4f, midY + cellSize * 0.36f)
                    quadraticBezierTo(start + bow, midY + cellSize * 0.36f, start + bow, midY)
                    quadraticBezierTo(start + bow, midY - cellSize * 0.36f, start + bow + cellSize * 0.36f * 0.4f, midY - cellSize * 0.36f)
                    close()
                }
                translate(cellSize * 0.03f, cellSize * 0.06f) { drawPath(hull, shadow) }
                drawPath(hull, shipTint(Color(0xFF6E7F91), dead))
                drawPath(hull, shipTint(Color(0xFF475668), dead), style = Stroke(cellSize * 0.05f))
                // надстройка
                val tw = len * 0.24f
                val tx = center.x - tw * 0.45f
                drawRoundRect(
                    shipTint(Color(0xFFA3B1BF), dead),
                    Offset(tx, midY - cellSize * 0.36f * 0.62f),
                    Size(tw, cellSize * 0.36f * 1.24f), cornerRadius = CornerRadius(bow),
                )
                drawRoundRect(
                    shipTint(Color(0xFF2C3E57), dead),
                    Offset(tx + tw * 0.78f, midY - cellSize * 0.36f * 0.45f),
                    Size(tw * 0.12f, cellSize * 0.36f * 0.9f), cornerRadius = CornerRadius(cellSize * 0.03f),
                )
                drawCircle(shipTint(Color(0xFF3A4656), dead), cellSize * 0.36f * 0.34f, Offset(tx + tw * 0.28f, midY))
                drawCircle(shipTint(Color(0xFFE5483C), dead), cellSize * 0.36f * 0.34f, Offset(tx + tw * 0.28f, midY), style = Stroke(cellSize * 0.04f))
                // две башни с орудиями
                val gun = shipTint(Color(0xFF3A4656), dead)
                val fore = Offset(end - len * 0.3f, midY)
                val aft = Offset(start + len * 0.2f, midY)
                // Barrels are drawn before the turrets so the turret discs hide their bases. The
                // fore barrel points toward the bow (+x), the aft one toward the stern.
                drawLine(gun, fore, fore + Offset(cellSize * 0.42f, 0f), bow, StrokeCap.Round)
                drawLine(gun, aft, aft - Offset(cellSize * 0.42f, 0f), bow, StrokeCap.Round)
                drawCircle(shipTint(Color(0xFF52606F), dead), cellSize * 0.18f, fore)
                drawCircle(shipTint(Color(0xFF52606F), dead), cellSize * 0.18f, aft)
            }
        }
    }
}
