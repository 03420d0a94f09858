package kz.valdevik.game.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/*
 * Craft-catalog primitives: a stitched rule, tactile keys, an icon and an
 * ornament.
 */

/**
 * A dashed "hand-sewn" inset rule drawn just inside the element's edge — the
 * catalog's recurring seam-stitch ornament.
 */
fun Modifier.stitched(color: Color, radius: Dp, inset: Dp = 5.dp, width: Dp = 1.5.dp): Modifier =
    drawWithContent {
        // Content is drawn first so the stitch sits on top of it.
        drawContent()
        val inPx = inset.toPx()
        // The corner radius shrinks by the inset so the stitch stays concentric with the outer
        // corner. It is clamped at zero when the radius is smaller than the inset. For example, a
        // radius of 12dp with a 5dp inset gives 7dp.
        val r = (radius.toPx() - inPx).coerceAtLeast(0f)
        drawRoundRect(
            color = color,
            topLeft = Offset(inPx, inPx),
            size = Size(size.width - inPx * 2, size.height - inPx * 2),
            cornerRadius = CornerRadius(r, r),
            style = Stroke(
                width = width.toPx(),
                cap = StrokeCap.Round,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx())),
            ),
        )
    }

/**
 * Clickable control whose content scales down slightly while held, so the
 * whole object, not just its background, reacts to the press. `indication =
 * null` suppresses Material's stock ripple.
 */
fun Modifier.pressable(enabled: Boolean = true, onClick: () -> Unit): Modifier = composed {
    // The interaction source is remembered so the pressed state survives recomposition.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    // A disabled control stays at full scale even while a press is reported.
    val scale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.96f else 1f,
        animationSpec = tween(150),
        label = "press",
    )
    // The scale lives in a graphics layer, so the measured size never changes and neighbours do
    // not shift while the control is pressed.
    graphicsLayer { scaleX = scale; scaleY = scale }
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            onClick = onClick,
        )
}

/** Render [icon] in [tint] at [size]. */
@Composable
fun GameIcon(icon: ImageVector, tint: Color, size: Dp = 20.dp, modifier: Modifier = Modifier) {
    // A null description marks the icon as decorative to accessibility services.
    Icon(icon, contentDescription = null, modifier = modifier.size(size), tint = tint)
}

/**
 * "Ram horn" ornament — a row of small curled ram's horns, drawn with
 * Compose shapes only.
 */
@Composable
fun RamHornOrnament(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val w = size.width
        val h = size.height
        val stroke = h * 0.13f
        val s = Stroke(width = stroke, cap = StrokeCap.Round)
        val pitch = h * 1.6f
        // At least one horn is always drawn. If the width is less than one pitch, startX goes
        // negative and the single horn overflows both edges equally. For example, h=20 and w=100
        // give pitch=32, 3 horns and startX=2.
        val horns = (w / pitch).toInt().coerceAtLeast(1)
        val startX = (w - horns * pitch) / 2f
        repeat(horns) { i ->
            val cx = startX + i * pitch + pitch / 2f
            // A central stem, then two spiral curls either side.
            drawLine(color, Offset(cx, h * 0.92f), Offset(cx, h * 0.45f),
                strokeWidth = stroke, cap = StrokeCap.Round)
            // Each horn curls away from the stem: -1 mirrors the curl to the left, and 1 sends it
            // right.
            for (side in listOf(-1f, 1f)) {
                val spiral = Path().apply {
                    moveTo(cx, h * 0.45f)
                    cubicTo(
                        cx, h * 0.08f,
                        cx + side * pitch * 0.42f, h * 0.02f,
                        cx + side * pitch * 0.44f, h * 0.36f,
                    )
                    cubicTo(
                        cx + side * pitch * 0.45f, h * 0.62f,
                        cx + side * pitch * 0.2f, h * 0.62f,
                        cx + side * pitch * 0.22f, h * 0.42f,
                    )
                }
                drawPath(spiral, color, style = s)
            }
        }
    }
}
