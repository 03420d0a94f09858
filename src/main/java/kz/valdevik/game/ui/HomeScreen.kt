/*
 * Draws the home and tasks screens from a GameViewModel. The home screen has a hero area with a
 * painted mountain map, currency chips and a title, followed by quick-action tiles, season and
 * summit cards, and the daily task list with its chest. Data flows one way: composables read the
 * view model's tasks, claimed ids, counts and calendar, and user actions go back through onTab,
 * onEnergy, vm.claim and vm.claimChest. The map places one node per calendar day along a wavy
 * trail. trailAt defines that trail in fractions of the map size, trailNodes spaces the nodes
 * along it by arc length, and the Canvas strokes the same curve from trailAt so the nodes and the
 * line coincide. The intro state is shared with the view model through homeIntroPlayed, so the
 * staged entrance plays only on the first visit.
 */
package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AcUnit
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.EmojiEvents
import androidx.compose.material.icons.rounded.Flag
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.times
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kz.valdevik.game.data.CHEST_ID
import kz.valdevik.game.data.CalDay
import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.MAP_STEPS
import kz.valdevik.game.data.TaskDef
import kz.valdevik.game.data.TaskTier
import kz.valdevik.game.data.gameToday
import kz.valdevik.game.data.tr

/**
 * Fades and slides one intro stage. alpha follows animations[i], and translationY is (1 - value) *
 * 12dp, so at 0 the block is invisible and 12dp lower, and at 1 it rests in place. EaseOutBack
 * overshoots past 1, which briefly lifts the block slightly above its rest position. i must be a
 * valid index into animations, which is 0..2 here.
 */
private fun stage(modifier: Modifier, animations: List<Animatable<Float, AnimationVector1D>>, i: Int) = modifier.graphicsLayer {
    alpha = animations[i].value
    translationY = (1f - animations[i].value) * 12.dp.toPx()
}

/**
 * Tappable tile with an icon square and two text lines. active swaps the border to success and the
 * icon and subtitle tint to accent. The caller's modifier is applied first, so the parent's weight
 * and fillMaxHeight set the tile's size before clipping, border and padding are applied.
 */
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
            // The subtitle is capped at two lines; the caller evens out the two tiles' heights, so
            // a wrapped subtitle in one tile also makes the other tile taller.
            Text(subtitle, style = Type.caption, color = if (active) accent else muted, maxLines = 2)
        }
    }
}

/**
 * Lets the Russian literal come first with its Kazakh text as the argument, forwarding both in
 * that order to the shared tr; dayLabel and TaskList use this form.
 */
private fun String.tr(kzText: String): String = tr(this, kzText)

/**
 * Builds a closed polygon from x,y pairs given as fractions of the current draw size, so (0.5, 1)
 * is the bottom centre. It expects an even count of at least two values. Values below 0 or above
 * 1, such as -.05 and 1.05 in the summit shape, put vertices past the canvas edges so those shapes
 * overhang the frame.
 */
private fun DrawScope.poly(vararg p: Float): Path {
    val path = Path()
    path.moveTo(p[0] * size.width, p[1] * size.height)
    var i = 2
    while (i < p.size) { path.lineTo(p[i] * size.width, p[i + 1] * size.height); i += 2 }
    path.close()
    return path
}

// Узкий волнистый проход.
private fun trailAt(t: Float): Offset {
    // Maps t in 0..1 to a point in fractions of map width and height. y climbs linearly from 0.93
    // to 0.29. x drifts right by 0.22 while swinging on a sine of 2.25 periods, whose amplitude
    // shrinks from 0.39 to 0.05 as (1 - t)^1.3 falls. At t = 0, sin(-π/2) = -1 gives x = 0.46 -
    // 0.39 = 0.07. At t = 1, sin(4π) = 0 gives x = 0.68, y = 0.29.
    val x = 0.46f + 0.22f * t + (0.05f + 0.34f * (1.0 - t).pow(1.3).toFloat()) * sin((t * (4.5 * PI) - PI / 2).toFloat())
    val y = 0.93f - 0.64f * t
    return Offset(x, y)
}

// Точки следов равномерно по длине пути.
private fun trailNodes(n: Int, aspect: Float): List<Offset> {
    // Samples the trail at 601 evenly spaced t values and builds the running length table cum. dx
    // is scaled by aspect (width / height) so a horizontal step counts in the same units as a
    // vertical one on the real screen. Node k gets target length total * k / (n - 1), and the scan
    // returns the first sample whose running length reaches that target. n = 1 places its single
    // node at target 0, and n = 0 yields an empty list.
    val seg = 600
    val pts = List(seg + 1) { trailAt(it / seg.toFloat()) }
    val cum = FloatArray(pts.size)
    for (i in 1 until pts.size) {
        val dx = (pts[i].x - pts[i - 1].x) * aspect
        val dy = pts[i].y - pts[i - 1].y
        cum[i] = cum[i - 1] + sqrt(dx * dx + dy * dy)
    }
    val total = cum.last()
    return List(n) { k ->
        val target = if (n == 1) 0f else total * k / (n - 1)
        var i = 0
        // For target 0 the scan stops at i = 0 and returns pts[1], since cum[1] is already above
        // 0. For the last node the target equals total, so the scan stops at i = 599 and returns
        // the end point. If float rounding pushes a target just above total, i reaches lastIndex
        // and the coerce keeps the index at 600.
        while (i < cum.lastIndex && cum[i + 1] < target) i++
        pts[(i + 1).coerceAtMost(pts.lastIndex)]
    }
}

/**
 * Returns the season calendar when the view model has one with at least one day. Otherwise it
 * builds the current month from gameToday, with one entry per day: today's entry carries
 * vm.todaySteps and status today, earlier days are off with 0 games, and later days are future.
 * Either way the list is non-empty, which MountainMap needs for nodes.last().
 */
private fun mapDays(vm: GameViewModel): List<CalDay> {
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

/**
 * Landscape colours used only by MountainMap's sky, ridge, rock and steppe layers.
 */
private val Sky = Color(0xFFBFE2F2)
private val FarRidge = Color(0xFFA3BDD2)
private val Rock = Color(0xFF5F7FA0)
private val Steppe = Color(0xFF8DBF6E)
private val SteppeDeep = Color(0xFF6FA85A)

/**
 * Home tab: a 520dp hero box holding the map, the top bar and the title, then quick actions, the
 * season and summit cards and the sorted task list, all in one vertical scroll. Navigation is
 * delegated. The avatar opens PROFILE, the coin and gem chips and the shop tile open SHOP, the
 * play button opens GAMES, the task tile opens TASKS and the summit card opens RATING. The energy
 * chip calls onEnergy.
 */
@Composable
fun HomeScreen(vm: GameViewModel, onTab: (Tab) -> Unit, onEnergy: () -> Unit) {
    // Staged intro: runs only while vm.homeIntroPlayed is unset; later visits
    // start with every stage fully shown.
    val enter = remember { List(3) { Animatable(if (vm.homeIntroPlayed) 1f else 0f) } }
    // Keyed on Unit, so the effect runs once per entry into composition. The flag is set before
    // the child animations start, so leaving and returning mid-intro does not replay it; the
    // remembered Animatables then start at 1. The stages start at 50, 210 and 370 ms and each runs
    // for 480 ms, so the last one finishes at 850 ms.
    LaunchedEffect(Unit) {
        if (!vm.homeIntroPlayed) {
            vm.homeIntroPlayed = true
            enter.forEachIndexed { i, a -> launch {
                delay(50L + i * 160L)
                a.animateTo(1f, tween(480, easing = EaseOutBack))
            } }
        }
    }
    Column(
        Modifier.fillMaxSize().background(Bg)
            .verticalScroll(rememberScrollState())
    ) {
        // Hero: mountain map with the top bar and title
        Box(
            Modifier.fillMaxWidth().height(520.dp)
                .clip(RoundedCornerShape(bottomEnd = 28.dp, bottomStart = 28.dp))
        ) {
            // Drawn first so that the top bar and the title sit over the painted map inside the
            // same Box.
            MountainMap(vm)
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                AvatarBubble(vm.avatar, size = 48.dp, onClick = { onTab(Tab.PROFILE) })
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    CoinChip(vm.coins, onClick = { onTab(Tab.SHOP) })
                    GemChip(vm.gems, onClick = { onTab(Tab.SHOP) })
                    EnergyChip(vm, onClick = onEnergy)
                }
            }
            // Stage 0 is the title block, placed 76dp from the top so that it sits below the top
            // bar.
            stage(Modifier.padding(start = 20.dp, top = 76.dp), enter, 0).let { stageModifier ->
                Column(stageModifier) {
                    Text("Ойтау", style = Type.display, fontSize = 44.sp)
                    Spacer(Modifier.height(6.dp))
                    RamHornOrnament(Primary, Modifier.width(120.dp).height(18.dp))
                    Spacer(Modifier.height(8.dp))
                    // Once todaySteps reaches MAP_STEPS, the line switches to the day-counted
                    // message. Below that it shows the raw count, so 3 gives "Сегодня: 3 из 5
                    // игр".
                    Text(
                        if (vm.todaySteps >= MAP_STEPS) tr("День засчитан ✓", "Күн есептелді ✓")
                        else tr("Сегодня: ${vm.todaySteps} из 5 игр", "Бүгін: ${vm.todaySteps} / 5 ойын"),
                        style = Type.caption, color = Ink.copy(alpha = 0.8f)
                    )
                }
            }
        }

        // Quick actions
        Column(Modifier.padding(horizontal = 16.dp)) {
            Spacer(Modifier.height(18.dp))
            // Stage 1 is the play button and stage 2 is the tile row, so they appear after the
            // title in that order.
            PrimaryButton(
                text = tr("Играть", "Ойнау"),
                modifier = stage(Modifier.fillMaxWidth(), enter, 1),
                onClick = { onTab(Tab.GAMES) },
            )
            Spacer(Modifier.height(10.dp))
            // IntrinsicSize.Min, together with fillMaxHeight on each tile, makes both tiles as
            // tall as the taller one.
            Row(
                stage(Modifier.fillMaxWidth().height(IntrinsicSize.Min), enter, 2),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // doneBase counts main tasks that are already claimed. claimable counts every task
                // in vm.tasks.all that canClaim accepts, plus one when the chest is ready. With
                // two claimable tasks and a ready chest, the tile reads "Можно забрать: 3" and is
                // active. With none, it falls back to a count such as "Готово 2 из N", where N is
                // the main list size.
                val doneBase = vm.tasks.main.count { it.id in vm.claimed }
                val claimable = vm.tasks.all.count { vm.canClaim(it) } + (if (vm.chestReady) 1 else 0)
                QuickTile(GameIcons.tasks, tr("Задания", "Тапсырмалар"),
                    if (claimable > 0) tr("Можно забрать: $claimable", "Алуға болады: $claimable")
                    else tr("Готово $doneBase из ${vm.tasks.main.size}", "Орындалды: $doneBase / ${vm.tasks.main.size}"),
                    modifier = Modifier.weight(1f).fillMaxHeight(), active = claimable > 0) { onTab(Tab.TASKS) }
                QuickTile(GameIcons.shop, tr("Лавка", "Дүкен"),
                    tr("Аватары, молнии", "Аватарлар, найзағайлар"),
                    modifier = Modifier.weight(1f).fillMaxHeight()) { onTab(Tab.SHOP) }
            }
            Spacer(Modifier.height(24.dp))
            // The season and summit cards each take a click callback; here they open SHOP and
            // RATING respectively.
            SeasonStatusCard(vm) { onTab(Tab.SHOP) }

            Spacer(Modifier.height(16.dp))
            SummitCard(vm) { onTab(Tab.RATING) }
            Spacer(Modifier.height(28.dp))
            Text(tr("Задания на сегодня", "Бүгінгі тапсырмалар"), style = Type.title)
            Spacer(Modifier.height(4.dp))
            Text(tr("Каждый день новые. За все пять — сундук.",
                "Күн сайын жаңа. Бесеуі үшін — сандық."),
                style = Type.small, color = Muted)
            Spacer(Modifier.height(14.dp))
            // Sorted so that unclaimed tasks come before claimed ones on the home screen.
            TaskList(vm, sortByClaimed = true)

            // Leaves 110dp of empty space below the bonus task, so the list can scroll past its
            // last row.
            Spacer(Modifier.height(110.dp))
        }
    }
}

/* ── 2. Map ────────────────────────────────────────────────────────────── */

// Горная карта сезона: анимированный пейзаж, тропа и узлы дней.
@Composable
private fun MountainMap(vm: GameViewModel) {
    // days, todayIdx and nodes all index the same list, so days[i] is drawn at nodes[i].
    val days = mapDays(vm)
    val today = gameToday()
    // todayIdx prefers the entry with status today. Failing that, it takes the first off entry
    // whose day equals today's day of month, and it is -1 when neither exists. At -1 the pulse
    // ring and the walked overlay are skipped, and no node is moved to the end of the draw order.
    val todayIdx = days.indexOfFirst { it.status == "today" }
        .let { if (it >= 0) it else days.indexOfFirst { d -> d.day == today.dayOfMonth && d.status == "off" } }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // aspect is the box width over its height; for example, 360 by 520dp gives about 0.69.
        // trailNodes uses it to measure horizontal trail distance in vertical units.
        val aspect = maxWidth.value / maxHeight.value
        // Node positions are recomputed only when the day count or the box size changes, not on
        // the animation frames that redraw the canvas.
        val nodes = remember(days.size, maxWidth.value, maxHeight.value) { trailNodes(days.size, aspect) }

        // бесконечные параметры анимации
        val inf = androidx.compose.animation.core.rememberInfiniteTransition(label = "map")
        val drift by inf.animateFloat(0f, 1f,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(90_000, easing = androidx.compose.animation.core.LinearEasing)), label = "drift")
        val pulse by inf.animateFloat(0f, 1f,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(1800, easing = androidx.compose.animation.core.LinearEasing)), label = "pulse")
        val wing by inf.animateFloat(0f, kotlin.math.PI.toFloat() * 2,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(1400, easing = androidx.compose.animation.core.LinearEasing)), label = "wave")
        val glide by inf.animateFloat(0f, kotlin.math.PI.toFloat() * 2,
            androidx.compose.animation.core.infiniteRepeatable(
                androidx.compose.animation.core.tween(16_000, easing = androidx.compose.animation.core.LinearEasing)), label = "soar")

        // фон + иконографика
        Canvas(Modifier.fillMaxSize()) {
            val w = size.width; val h = size.height
            // Shared dash pattern of 6dp on and 4dp off, used for the sun rim, the snow edge, the
            // steppe fringe and the trail centre line.
            val dash = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 4.dp.toPx()))

            // небо
            drawRect(Brush.verticalGradient(
                0f to Sky, 0.5f to Color(0xFFDDEFF6),
                0.78f to Color(0xFFFCE6CC), 1f to Color(0xFFF8D9B8)))

            // солнце + пунктирный ободок
            val sunC = Offset(w * 0.86f, h * 0.17f)
            // The sun sits at 86% of the width and 17% of the height. It is drawn as an 80dp glow
            // fading to transparent, then a 26dp disc, then a 21dp dashed white ring just inside
            // the disc's edge. sunC.y also serves as the top of the summit and snow gradients.
            drawCircle(Brush.radialGradient(
                listOf(coin.copy(alpha = 0.45f), coin.copy(alpha = 0f)),
                center = sunC, radius = 80.dp.toPx()), 80.dp.toPx(), sunC)
            drawCircle(
                Brush.radialGradient(listOf(Color(0xFFFFE9A8), coin),
                    center = sunC, radius = 26.dp.toPx()), 26.dp.toPx(), sunC)
            drawCircle(Color.White.copy(alpha = 0.7f), 21.dp.toPx(), sunC,
                style = Stroke(1.5f.dp.toPx(), pathEffect = dash))

            // облака — плывут с разной скоростью и по кругу возвращаются слева
            fun span(start: Float, speed: Float): Float =
                ((start + drift * speed) % 1.4f - 0.2f) * w

            // A cloud is three overlapping circles on a rounded base bar, with every size taken
            // from dp values times scale and placed around (x, y), all in white at the given
            // alpha.
            fun drawCloud(x: Float, y: Float, scale: Float, alpha: Float) {
                val c = Color.White.copy(alpha = alpha)
                drawCircle(c, 16.dp.toPx() * scale, Offset(x, y))
                drawCircle(c, 12.dp.toPx() * scale,
                    Offset(x - 17.dp.toPx() * scale, y + 5.dp.toPx() * scale))
                drawCircle(c, 13.dp.toPx() * scale,
                    Offset(x + 18.dp.toPx() * scale, y + 4.dp.toPx() * scale))
                drawRoundRect(c, Offset(x - 28.dp.toPx() * scale, y + 2.dp.toPx() * scale),
                    Size(56.dp.toPx() * scale, 14.dp.toPx() * scale),
                    CornerRadius(7.dp.toPx() * scale))
            }
            // span wraps start + drift * speed into 0..1.4 and shifts it by -0.2, so each cloud
            // travels from -0.2w to 1.2w and then wraps back. For example, the first cloud sits at
            // -0.1w at drift 0 and at 0.4w at drift 0.5. The second cloud, with speed 1.6, wraps
            // once every 0.875 of the drift cycle.
            drawCloud(span(0.10f, 1.0f), h * 0.26f, 1f, 0.85f)
            drawCloud(span(0.75f, 1.6f), h * 0.40f, 0.75f, 0.7f)
            drawCloud(span(0.45f, 0.7f), h * 0.12f, 0.6f, 0.6f)

            // дальнее нагорье
            drawPath(poly(0f, 0.56f, .08f, .47f, .17f, .52f, .27f, .40f, .36f, .47f, .47f, .38f,
                .58f, .46f, .80f, .36f, .90f, .43f, 1f, .35f, 1f, .90f, 0f, .90f), Color(0xFFC9D8EA))

            // ближние горы — градиент
            drawPath(poly(0f, 0.64f, .12f, .50f, .22f, .55f, .33f, .44f, .44f, .52f, .86f, .46f,
                .94f, .40f, 1f, .44f, 1f, .90f, 0f, .90f),
                Brush.verticalGradient(listOf(FarRidge, Color(0xFFBCD0E0)), startY = h * 0.40f, endY = h * 0.9f))

            // главная вершина и её теневой склон
            drawPath(poly(-.05f, .88f, .22f, .56f, .34f, .48f, .45f, .36f, .52f, .30f, .62f, .17f,
                .70f, .27f, .76f, .24f, .86f, .37f, 1.05f, .60f, 1.05f, .88f),
                Brush.verticalGradient(listOf(Color(0xFF7D9BBA), Rock, Color(0xFF4F6C8A)), startY = sunC.y, endY = h * 0.88f))
            // Shadow face: the summit's right side, from the peak at (.62, .17) down to the base,
            // overlaid with ink at 18% alpha to darken it.
            drawPath(poly(.62f, .17f, .66f, .88f, 1.05f, .88f, 1.05f, .60f, .86f, .37f, .76f, .24f, .70f, .27f), ink.copy(alpha = 0.18f))
            // гребни на склонах
            drawLine(Color.White.copy(alpha = 0.22f), Offset(w * 0.62f, sunC.y), Offset(w * 0.5f, h * 0.5f), 1.5f.dp.toPx(), StrokeCap.Round)
            // Faint white ridge lines run from points on the summit outline down to the left; the
            // single dark line after them sits on the shadow face.
            drawLine(Color.White.copy(alpha = 0.22f), Offset(w * 0.52f, h * 0.30f), Offset(w * 0.38f, h * 0.60f), 1.5f.dp.toPx(), StrokeCap.Round)
            drawLine(Color.White.copy(alpha = 0.22f), Offset(w * 0.45f, h * 0.36f), Offset(w * 0.28f, h * 0.66f), 1.5f.dp.toPx(), StrokeCap.Round)
            drawLine(ink.copy(alpha = 0.12f), Offset(w * 0.76f, h * 0.24f), Offset(w * 0.80f, h * 0.60f), 1.5f.dp.toPx(), StrokeCap.Round)
            // снежная шапка
            val snow = poly(.52f, .30f, .62f, .17f, .70f, .27f, .76f, .24f, .82f, .32f,
                .77f, .34f, .73f, .31f, .69f, .36f, .65f, .31f, .61f, .37f,
                .57f, .32f, .53f, .35f)
            // The snow gradient runs from the sun's height down to 0.37h, which matches the lowest
            // snow vertex. The cap therefore fades from white near the peak to the paler blue at
            // its jagged lower edge.
            drawPath(snow, Brush.verticalGradient(
                listOf(Color.White, Color(0xFFDCE8F3)),
                startY = sunC.y, endY = h * 0.37f))
            // Drawn after the cap so that this solid white cornice, left of the peak, covers the
            // gradient there.
            drawPath(poly(.62f, .17f, .66f, .24f, .63f, .31f, .60f, .26f, .57f, .31f), Color.White) // карниз
            // пунктирная кромка снега
            drawPath(snow, Rock.copy(alpha = 0.55f),
                style = Stroke(width = 1.2f.dp.toPx(), pathEffect = dash))

            // птица парит по эллипсу над вершиной
            val birdC = Offset(w * 0.62f + kotlin.math.cos(glide) * w * 0.16f,
                h * 0.13f + kotlin.math.sin(glide) * h * 0.05f)
            // birdC orbits an ellipse centred at (0.62w, 0.13h) with radii 0.16w and 0.05h,
            // completing one lap per 16 s glide cycle. flap is 3dp times sin(2 * wing), so the
            // wingtips rise and fall twice per 1.4 s wing cycle, by up to 3dp around the body
            // point where the two curves meet.
            val flap = 3.dp.toPx() * kotlin.math.sin(wing * 2f)
            val bird = androidx.compose.ui.graphics.Path().apply {
                moveTo(birdC.x - 9.dp.toPx(), birdC.y - flap)
                quadraticTo(birdC.x - 4.dp.toPx(), birdC.y - 4.dp.toPx(), birdC.x, birdC.y)
                quadraticTo(birdC.x + 4.dp.toPx(), birdC.y - 4.dp.toPx(), birdC.x + 9.dp.toPx(), birdC.y - flap)
            }
            drawPath(bird, ink.copy(alpha = 0.7f), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))

            // полоса тумана у подножия
            drawRect(Brush.verticalGradient(listOf(Color.White.copy(alpha = 0f), Color.White.copy(alpha = 0.45f), Color.White.copy(alpha = 0f)),
                startY = h * 0.62f, endY = h * 0.82f), topLeft = Offset(0f, h * 0.62f), size = androidx.compose.ui.geometry.Size(w, h * 0.20f))

            // сосна: ствол и три яруса хвои
            fun drawPine(fx: Float, fy: Float, scale: Float) {
                // s is 10dp times scale. The trunk is 0.24s wide and 0.5s tall, hanging below (x,
                // y). The three tiers are each 0.75s tall, with tops at y - 1.5s, y - 1.05s and y
                // - 0.6s and half-widths of 0.45s, 0.63s and 0.81s. Each lower tier is wider and
                // overlaps the one above it, and the tier colours alternate by index parity.
                val x = fx * w
                val y = fy * h
                val s = 10.dp.toPx() * scale
                drawRect(Color(0xFF6B4A2E), Offset(x - 0.12f * s, y), Size(0.24f * s, 0.5f * s))
                for (i in 0 until 3) {
                    val top = y - (1.5f - i * 0.45f) * s
                    val half = (i * 0.18f + 0.45f) * s
                    val tier = Path().apply {
                        moveTo(x, top)
                        val base = top + 0.75f * s
                        lineTo(x - half, base)
                        lineTo(half + x, base)
                        close()
                    }
                    drawPath(tier, Color(if (i % 2 == 0) 0xFF2F6B4F else 0xFF3B7D5C))
                }
            }

            // сосны — мелкие и крупные
            drawPine(0.04f, 0.80f, 1.1f); drawPine(0.13f, 0.79f, 0.85f)
            // The pines are drawn before the steppe band, which paints over their lower parts
            // where the two overlap.
            drawPine(0.30f, 0.735f, 0.7f); drawPine(0.92f, 0.83f, 1.0f)
            drawPine(0.98f, 0.84f, 0.8f); drawPine(0.56f, 0.77f, 0.6f)

            // ЖАЙЛАУ — степь с градиентом
            val steppeBand = androidx.compose.ui.graphics.Path().apply {
                // The steppe's top edge is two quadratic curves, from (0, 0.80h) through (0.62w,
                // 0.81h) to (w, 0.84h); the path is then closed along the bottom of the map.
                moveTo(0f, h * 0.80f); quadraticTo(w * 0.30f, h * 0.70f, w * 0.62f, h * 0.81f)
                quadraticTo(w * 0.86f, h * 0.89f, w, h * 0.84f)
                lineTo(w, h); lineTo(0f, h); close()
            }
            drawPath(steppeBand, Brush.verticalGradient(listOf(Color(0xFFA2CE80), Steppe), startY = h * .7f, endY = h))
            // fringe repeats the steppe's top curve 7dp lower as an open path, so its dashed
            // stroke follows the band's edge exactly.
            val fringe = androidx.compose.ui.graphics.Path().apply {
                moveTo(0f, h * 0.80f + 7.dp.toPx()); quadraticTo(w * 0.30f, h * 0.70f + 7.dp.toPx(),
                    w * 0.62f, h * 0.81f + 7.dp.toPx()); quadraticTo(w * 0.86f, h * 0.89f + 7.dp.toPx(),
                    w, h * 0.84f + 7.dp.toPx())
            }
            drawPath(fringe, Color.White.copy(alpha = 0.45f), style = Stroke(1.5f.dp.toPx(), pathEffect = dash))
            val steppe2path = androidx.compose.ui.graphics.Path().apply {
                moveTo(0f, h * .94f); quadraticTo(w * .5f, h * .87f, w, h * .96f); lineTo(w, h); lineTo(0f, h); close()
            }
            drawPath(steppe2path, Brush.verticalGradient(listOf(SteppeDeep, Color(0xFF5E9450)), startY = h * .87f, endY = h))

            // ЮРТА
            val ger = 34.dp.toPx(); val gerY = h * 0.935f; val gerX = w * 0.9f
            // The yurt is anchored at (0.9w, 0.935h). ger = 34dp sets its width, the wall is 12dp
            // tall above gerY, and the dome rises 0.5 * ger (17dp) above wallTop. The drawing
            // order is ground shadow, wall, dome, a 3dp primary band at the wall top, door, crown
            // and two roof lines, with each layer covering the ones before it.
            val wallTop = gerY - 12.dp.toPx()
            drawOval(Color.Black.copy(alpha = 0.12f), Offset(gerX - ger * .6f, gerY - 3.dp.toPx()),
                androidx.compose.ui.geometry.Size(ger * 1.2f, 6.dp.toPx()))
            drawRect(Color(0xFFF7F0E3), Offset(gerX - ger / 2, wallTop), androidx.compose.ui.geometry.Size(ger, 12.dp.toPx()))
            val dome = androidx.compose.ui.graphics.Path().apply {
                moveTo(gerX - ger / 2, wallTop); quadraticTo(gerX - ger * .42f, wallTop - 0.48f * ger,
                    gerX, wallTop - ger * .5f); quadraticTo(gerX + ger * .42f, wallTop - 0.48f * ger,
                    gerX + ger / 2, wallTop); close()
            }
            drawPath(dome, Color(0xFFFFF8EC))
            drawRect(primary, Offset(gerX - ger / 2, wallTop - 1.dp.toPx()), androidx.compose.ui.geometry.Size(ger, 3.dp.toPx()))
            drawRoundRect(Color(0xFF9B2F23), Offset(gerX - 4.dp.toPx(), gerY - 10.dp.toPx()),
                androidx.compose.ui.geometry.Size(8.dp.toPx(), 10.dp.toPx()),
                cornerRadius = androidx.compose.ui.geometry.CornerRadius(2.dp.toPx()))
            drawCircle(Color(0xFF9B6A3C), 3.dp.toPx(), Offset(gerX, wallTop - 0.5f * ger))
            drawLine(Color(0xFF9B6A3C).copy(alpha = 0.6f), Offset(gerX, wallTop - 0.5f * ger),
                Offset(gerX - ger * .3f, wallTop - ger * .2f), 1.dp.toPx())
            drawLine(Color(0xFF9B6A3C).copy(alpha = 0.6f), Offset(gerX, wallTop - 0.5f * ger),
                Offset(gerX + ger * .3f, wallTop - ger * .2f), 1.dp.toPx())

            // тропа до доли [frac] пути, по 600 шагов на всю длину
            fun trailPath(frac: Float): Path {
                // frac is a fraction of the curve parameter t, not of arc length. steps is 600 *
                // frac, truncated and at least 1, and the points are trailAt(i / 600) for i =
                // 0..steps. frac = 1 gives the whole trail in 601 points, while frac = 14 / 30
                // gives 280 steps ending at t ≈ 0.467.
                val p = Path()
                val steps = (600 * frac).toInt().coerceAtLeast(1)
                for (i in 0..steps) {
                    val o = trailAt(i / 600f)
                    val x = o.x * w
                    val y = o.y * h
                    if (i == 0) p.moveTo(x, y) else p.lineTo(x, y)
                }
                return p
            }

            // ТРОПА
            val path = trailPath(1f)
            // The trail is drawn as layers on one path, from wide to narrow: an 18dp black shadow
            // at 10% alpha, a 17dp white edge, a 13dp fill in the trail colour and a thin dashed
            // centre line. Each narrower stroke leaves a rim of the one beneath it visible.
            drawPath(path, Color.Black.copy(alpha = 0.10f), style = Stroke(18.dp.toPx(),
                cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, Color.White.copy(alpha = 0.55f), style = Stroke(17.dp.toPx(),
                cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, trail, style = Stroke(13.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
            drawPath(path, ink.copy(alpha = 0.25f), style = Stroke(1.5f.dp.toPx(), cap = StrokeCap.Round, pathEffect = dash))
            // пройденный до сегодня участок — пунктиром primary
            if (todayIdx > 0) {
                // Requires todayIdx > 0, which also guarantees days.size ≥ 2, so the divisor is
                // non-zero. With 31 days and todayIdx 14, the dashed primary overlay covers 14 /
                // 30 of the trail parameter.
                drawPath(trailPath(todayIdx.toFloat() / (days.size - 1)),
                    primary, style = Stroke(2.5f.dp.toPx(), cap = StrokeCap.Round,
                        pathEffect = androidx.compose.ui.graphics.PathEffect.dashPathEffect(
                            floatArrayOf(8.dp.toPx(), 4.dp.toPx()), 0f)))
            }

            // ── Пульсирующее кольцо на «сегодня» ──
            if (todayIdx >= 0) {
                // The ring is centred on today's node. Its radius grows from 22dp to 37.4dp over
                // each pulse while both layers fade to transparent; at pulse 0 the coin fill has
                // alpha 0.55.
                val tn = Offset(nodes[todayIdx].x * w, nodes[todayIdx].y * h)
                val r = (22.dp.toPx()) * (1f + pulse * 0.7f)
                drawCircle(coin.copy(alpha = 0.55f * (1f - pulse)), r, tn)
                drawCircle(Color.White.copy(alpha = 0.8f * (1f - pulse)), r, tn,
                    style = Stroke(2.dp.toPx()))
            }
            // ── Гало на финише ──
            val fin = Offset(nodes.last().x * w, nodes.last().y * h)
            // nodes.last() needs a non-empty day list, which mapDays provides; this 36dp glow
            // marks the final node.
            drawCircle(Brush.radialGradient(
                listOf(coin.copy(alpha = 0.6f), coin.copy(alpha = 0f)),
                center = fin, radius = 36.dp.toPx()), 36.dp.toPx(), fin)
        }

        // узлы поверх канвы
        val mw = maxWidth; val mh = maxHeight

        // очерёдность: сегодня рисуется последним, поверх остальных
        for (i in days.indices.sortedBy { it == todayIdx }) {
            // sortedBy is stable and false sorts before true, so every other day keeps its order
            // and today's index comes last. Composing it last puts its avatar over the
            // neighbouring discs. nx and ny convert the node fractions into Dp offsets inside the
            // box.
            val d = days[i]
            val nx = nodes[i].x * mw; val ny = nodes[i].y * mh
            val isToday = i == todayIdx
            val last = i == days.size - 1

            // The branch order sets precedence. Today overrides any status; then come off, full or
            // repaired, missed, frozen and pending; only after those does the last-day flag apply.
            // So a finished last day shows a 30dp trophy rather than the flag. Any other status,
            // including future, gets a white disc with the day number.
            when {
                isToday -> {
                    // live takes the larger of the calendar count and vm.todaySteps, so games
                    // counted locally still show when the calendar entry reports fewer. For
                    // example, a calendar count of 2 with todaySteps 3 shows 3/5 on the badge.
                    val live = d.copy(games = maxOf(d.games, vm.todaySteps))
                    val doneToday = live.games >= MAP_STEPS
                    // The 42dp avatar is offset by half its size so it centres on the node, and
                    // the badge below it hangs 10dp past the bubble's bottom edge.
                    Box(
                        Modifier.offset(nx - 21.dp, ny - 21.dp)
                            .semantics {
                                contentDescription = tr(
                                    "Сегодня, ${live.day} число: ${live.games.coerceAtMost(5)} из 5 игр",
                                    "Бүгін, ${live.day}-күн: 5 ойынның ${live.games.coerceAtMost(5)}-і"
                                )
                            },
                    ) {
                        AvatarBubble(vm.avatar, 42.dp, ringColor = if (doneToday) success else coin)
                        // бейдж: галочка с числом или счётчик игр 0/5…4/5
                        Box(Modifier.align(Alignment.BottomCenter).offset(y = 10.dp)
                            .clip(RoundedCornerShape(8.dp)).background(if (doneToday) success else ink)
                            .padding(horizontal = 5.dp, vertical = 1.dp)) {
                            // Shows a check with the day number once MAP_STEPS is reached;
                            // otherwise it shows the game count capped at 5, over 5.
                            Text(if (doneToday) "✓ ${live.day}" else "${live.games.coerceAtMost(5)}/5",
                                color = Color.White, fontSize = 10.sp,
                                fontWeight = FontWeight.ExtraBold, fontFamily = golos, style = tabular)
                        }
                    }
                }
                // Days before the season get a smaller 16dp translucent disc, which NodeDisc draws
                // without a shadow.
                d.status == "off" -> NodeDisc(nx, ny, 16.dp, Color.White.copy(alpha = 0.6f),
                    tr("${d.day} число: до начала сезона", "${d.day}-күн: маусым басталғанға дейін")) {
                    Text(d.day.toString(), color = onAccent, fontSize = 9.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = golos, style = tabular)
                }
                d.status == "full" || d.status == "repaired" -> NodeDisc(nx, ny, if (last) 30.dp else 20.dp,
                    success, dayLabel(d)) {
                    if (last) Icon(Icons.Rounded.EmojiEvents, null, tint = onAccent, modifier = Modifier.size(16.dp))
                    else Icon(Icons.Rounded.Check, null, tint = Color.White, modifier = Modifier.size(10.dp))
                }
                d.status == "missed" -> NodeDisc(nx, ny, 20.dp, Color(0xFFF8E0DD), dayLabel(d)) {
                    Icon(Icons.Rounded.Close, null, tint = Color.White, modifier = Modifier.size(12.dp))
                }
                d.status == "frozen" -> NodeDisc(nx, ny, 20.dp, Color(0xFFD6E8F5), dayLabel(d)) {
                    Icon(Icons.Rounded.AcUnit, null, tint = onAccent, modifier = Modifier.size(12.dp))
                }
                d.status == "pending" -> NodeDisc(nx, ny, 20.dp, Color(0xFFFBE7B5), dayLabel(d)) {
                    Icon(Icons.Rounded.CalendarMonth, null, tint = Color.White, modifier = Modifier.size(11.dp))
                }
                last -> NodeDisc(nx, ny, 34.dp, coin, dayLabel(d)) {
                    // на последней точке — финишный флаг вместо цифры
                    Icon(Icons.Rounded.Flag, null, tint = onAccent, modifier = Modifier.size(15.dp))
                }
                else -> NodeDisc(nx, ny, 20.dp, Color.White, dayLabel(d)) {
                    Text(d.day.toString(), color = ink, fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold, fontFamily = golos, style = tabular)
                }
            }
        }
    }
}

/**
 * Accessibility text for a day disc, chosen by status. Statuses not listed here, such as future,
 * fall back to the day number alone.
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
 * Circular day marker centred on (x, y) within the map box: offset by half its size, with a
 * content description only when label is non-null. The fill is a vertical gradient from the colour
 * mixed 35% toward white down to the colour itself. The stitched edge gets faint ink on pure white
 * discs and translucent white on all others.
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
            .stitched(if (color == Color.White) ink.copy(0.35f) else Color.White.copy(0.7f), half, 3.dp, width = 1.dp),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * Picks an icon by first match. Two ids are checked before any group; then the any, wordle and
 * quiz groups; then the room group or any id starting with seaOnline. Everything else gets a
 * trophy for the HARD tier and the tasks icon otherwise.
 */
private fun taskIcon(t: TaskDef) = when {
    t.id == "login" -> GameIcons.person
    t.id == "fast" -> GameIcons.bolt
    t.group == "any" -> GameIcons.play
    t.group == "wordle" -> GameIcons.tiles
    t.group == "quiz" -> GameIcons.bulb
    t.group == "room" || t.id.startsWith("seaOnline") -> GameIcons.podium
    else -> if (t.tier == TaskTier.HARD) GameIcons.trophy else GameIcons.tasks
}

/**
 * Shared by the home and tasks screens: the main tasks, each followed by an 8dp gap, then the
 * chest row, then the bonus task under its own heading. sortByClaimed moves claimed tasks after
 * unclaimed ones; because sortedBy is stable, each group keeps the view model's order.
 */
@Composable
fun TaskList(vm: GameViewModel, sortByClaimed: Boolean) {
    val main = vm.tasks.main
    val list = if (sortByClaimed) main.sortedBy { it.id in vm.claimed } else main
    list.forEach { TaskRow(vm, it); Spacer(Modifier.height(8.dp)) }
    ChestRow(vm)
    Spacer(Modifier.height(18.dp))
    Text("Бонус: с соперником".tr("Бонус: қарсыласпен"), color = ink, style = Type.bodyStrong)
    Text("Для сундука не нужен — если друг в сети.".tr("Сандыққа керек емес — досың желіде болса."), color = muted, style = Type.small)
    Spacer(Modifier.height(8.dp))
    TaskRow(vm, vm.tasks.bonus)
}

// Chest row on the home screen: reward icon, progress bar, counters and claim button.
@Composable
private fun ChestRow(model: GameViewModel) {
    // done counts claimed main tasks and drives both the bar and the "done of total" counter; open
    // means CHEST_ID is already in claimed. The trailing slot has three states: open shows a
    // label, ready (when not open) shows a button, and otherwise the slot stays empty.
    val main = model.tasks.main
    val done = main.count { it.id in model.claimed }
    val open = CHEST_ID in model.claimed
    val ready = model.chestReady
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp))
            .background(if (ready) Color(0xFFFFF4D6) else surface)
            .border(if (ready) 2.dp else 1.dp, if (ready) Color(0xFFD99A0B) else line, RoundedCornerShape(18.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(44.dp).clip(RoundedCornerShape(12.dp))
                .background(if (open) accentSoft else bg),
            contentAlignment = Alignment.Center,
        ) {
            Text(if (open) "🎁" else "🧰", fontSize = 24.sp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(tr("Сундук за все 5 заданий", "Барлық 5 тапсырма үшін сандық"), style = Type.bodyStrong, color = if (open) muted else ink, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            // The bar and the counter are hidden once the chest is open. Progress is done /
            // main.size as a float, so 3 claimed of 5 fills 0.6.
            if (!open) {
                // Сколько задач уже сделано.
                LinearProgressIndicator(
                    progress = { done.toFloat() / main.size },
                    modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
                    color = Color(0xFFD99A0B), trackColor = line,
                    drawStopIndicator = {},
                )
                Spacer(Modifier.height(5.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 14.dp)
                // The chest reward is fixed text here, 50 coins and 3 gems, rather than a value
                // read from the view model.
                Text(" 50", style = Type.caption.merge(tabular), color = coinInk, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(10.dp))
                GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 14.dp)
                Text(" 3", style = Type.caption.merge(tabular), color = Color(0xFF3F5BA9), fontWeight = FontWeight.Bold)
                if (!open) {
                    Spacer(Modifier.width(10.dp))
                    Text(tr("$done из ${main.size}", "$done / ${main.size}"), style = Type.caption.merge(tabular), color = muted)
                }
            }
        }
        Spacer(Modifier.width(8.dp))
        if (open) {
            Text(tr("Открыт", "Ашылды"), style = Type.caption, color = accent)
        } else if (ready) {
            // This button appears only while the chest is ready and not yet open; pressing it
            // calls claimChest.
            Box(
                Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(Color(0xFFD99A0B))
                    .pressable { model.claimChest() }
                    .padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("Открыть", "Ашу"), style = Type.bodyStrong, color = androidx.compose.ui.graphics.Color.White, fontSize = 14.sp)
            }
        }
    }
}

/**
 * One task row. done means the id is in vm.claimed, and claimable comes from vm.canClaim. done
 * takes precedence over claimable in the trailing slot, so a claimed task shows a label and never
 * a second claim button, while the green border follows claimable alone.
 */
@Composable fun TaskRow(vm: GameViewModel, t: TaskDef) {
    val done = t.id in vm.claimed
    val claimable = vm.canClaim(t)
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(surface).border(1.dp, if (claimable) success else line, RoundedCornerShape(18.dp)).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(if (done) accentSoft else bg), contentAlignment = Alignment.Center) {
            GameIcon(taskIcon(t), if (done) accent else ink, 22.dp)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(t.title, style = Type.bodyStrong, color = if (done) muted else ink, fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            // The progress bar and the "x of goal" counter appear only for goals above 1 on tasks
            // not yet claimed. For example, progress 2 with goal 3 fills about 0.67 and reads "2
            // из 3".
            if (t.goal > 1 && !done) {
                LinearProgressIndicator(progress = { vm.progress(t).toFloat() / t.goal }, modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)), color = success, trackColor = line, drawStopIndicator = {})
                Spacer(Modifier.height(5.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                GameIcon(GameIcons.coin, Color(0xFFD99A0B), 14.dp); Text(" ${t.coins}", style = Type.caption.merge(tabular), color = coinInk, fontWeight = FontWeight.Bold)
                // The gem reward is shown only when the task gives more than zero gems.
                if (t.gems > 0) { Spacer(Modifier.width(10.dp)); GameIcon(GameIcons.gem, Color(0xFF3F5BA9), 14.dp); Text(" ${t.gems}", style = Type.caption.merge(tabular), color = Color(0xFF3F5BA9), fontWeight = FontWeight.Bold) }
                if (t.goal > 1 && !done) { Spacer(Modifier.width(10.dp)); Text(tr("${vm.progress(t)} из ${t.goal}", "${vm.progress(t)} / ${t.goal}"), style = Type.caption.merge(tabular), color = muted) }
            }
        }
        Spacer(Modifier.width(8.dp))
        when {
            done -> Text(tr("Получено", "Алынды"), style = Type.caption, color = accent)
            // Pressing the button calls vm.claim(t); this branch is reached only while the task is
            // not yet claimed.
            claimable -> Box(Modifier.heightIn(min = 44.dp).clip(RoundedCornerShape(12.dp)).background(success).pressable { vm.claim(t) }.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) { Text(tr("Забрать", "Алу"), style = Type.bodyStrong, color = Color.White, fontSize = 14.sp) }
            else -> {}
        }
    }
}

/** Вкладка «Задания»: заголовок, задания дня с кнопкой «Забрать» и сундук. */
@Composable
fun TasksScreen(vm: GameViewModel) {
    // Unlike the home screen, the list is not re-sorted, so claimed tasks keep their place. The
    // header stays fixed while only the column below it scrolls, with 110dp of empty space at the
    // end.
    Column(Modifier.fillMaxSize().background(bg)) {
        ScreenHeader(tr("Задания", "Тапсырмалар"), null, tr("Каждый день новые", "Күн сайын жаңа"))
        Column(Modifier.verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
            TaskList(vm, sortByClaimed = false)
            Spacer(Modifier.height(110.dp))
        }
    }
}
