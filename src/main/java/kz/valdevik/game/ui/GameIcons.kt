/*
 * Builds a fixed set of 24 by 24 vector icons from SVG path strings, all created when the
 * GameIcons object is first accessed. Each public property passes its strings to the private icon
 * helper. The helper parses each string into path nodes and adds it as a separate black-filled
 * path to a single ImageVector. Icons drawn with cut-out shapes pass evenOdd.
 */
package kz.valdevik.game.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object GameIcons {
    /**
     * Under evenOdd, the second subpath lies inside the outer outline, so that region is left
     * unpainted.
     */
    val mountain: ImageVector = icon("mountain", arrayOf(
        "M1.5 20.5 L9 7 L12.6 13.2 L15 9.5 L22.5 20.5 Z M9 7 L6.6 11.3 L8 10.6 L9 12 L10.2 10.5 L11.2 11.1 Z"
    ), evenOdd = true)

    /**
     * The second and third strings each end with a small inner square that evenOdd leaves hollow;
     * the first and fourth have no inner subpath and stay solid.
     */
    val tiles: ImageVector = icon("tiles", arrayOf(
        "M3 5 a2 2 0 0 1 2 -2 h5 a2 2 0 0 1 2 2 v5 a2 2 0 0 1 -2 2 h-5 a2 2 0 0 1 -2 -2 Z",
        "M14 3 h5 a2 2 0 0 1 2 2 v5 a2 2 0 0 1 -2 2 h-5 a2 2 0 0 1 -2 -2 v-5 a2 2 0 0 1 2 -2 Z M15.5 5.5 v4 h4 v-4 Z",
        "M3 16 a2 2 0 0 1 2 -2 h5 a2 2 0 0 1 2 2 v3 a2 2 0 0 1 -2 2 h-5 a2 2 0 0 1 -2 -2 Z M4.5 15.5 v4 h6 v-4 Z",
        "M14 14 h5 a2 2 0 0 1 2 2 v3 a2 2 0 0 1 -2 2 h-5 a2 2 0 0 1 -2 -2 v-3 a2 2 0 0 1 2 -2 Z"
    ), evenOdd = true)

    /**
     * These three strings become three separate paths, so their shapes never cut into each other,
     * whatever the fill rule.
     */
    val podium: ImageVector = icon("podium", arrayOf(
        "M9 4 h6 a1 1 0 0 1 1 1 v16 h-8 v-16 a1 1 0 0 1 1 -1 Z",
        "M2 11 a1 1 0 0 1 1 -1 h4 v11 h-5 Z",
        "M17 13 h4 a1 1 0 0 1 1 1 v7 h-5 Z"
    ))

    val shop: ImageVector = icon("shop", arrayOf(
        "M3 4 h18 l1 5 a3 3 0 0 1 -5 2 a3 3 0 0 1 -5 0 a3 3 0 0 1 -5 0 a3 3 0 0 1 -5 -2 Z",
        "M4 12.5 a4 4 0 0 0 3 0.3 V19 h4 v-4 h2 v4 h4 v-6.2 a4 4 0 0 0 3 -0.3 V21 H4 Z"
    ))

    val person: ImageVector = icon("person", arrayOf(
        "M12 3 a4.5 4.5 0 1 1 0 9 a4.5 4.5 0 1 1 0 -9 Z",
        "M3.5 21 c0.6 -4.4 4 -7 8.5 -7 s7.9 2.6 8.5 7 Z"
    ))

    /**
     * The outline and the inner mark and bars sit in one string, so evenOdd makes the inner shapes
     * show as holes in the card.
     */
    val tasks: ImageVector = icon("tasks", arrayOf(
        "M6 2 h12 a2 2 0 0 1 2 2 v16 a2 2 0 0 1 -2 2 h-12 a2 2 0 0 1 -2 -2 v-16 a2 2 0 0 1 2 -2 Z " +
            "M7.2 8.2 l1.1 -1.1 l1.4 1.4 l3 -3 l1.1 1.1 l-4.1 4.1 Z M7.5 13 h9 v1.6 h-9 Z M7.5 17 h6 v1.6 h-6 Z"
    ), evenOdd = true)

    val bolt: ImageVector = icon("bolt", arrayOf(
        "M13.5 1.5 L4 13.5 h6.5 L9.5 22.5 L20 9.5 h-6.8 Z"
    ))

    val gem: ImageVector = icon("gem", arrayOf(
        "M6.5 3 h11 L22 9 L12 21.5 L2 9 Z M7.4 5 L4.8 8.4 h4.4 L10.4 5 Z M13.6 5 l1.2 3.4 h4.4 L16.6 5 Z M9.6 10.4 L12 17.3 L14.4 10.4 Z"
    ), evenOdd = true)

    /**
     * Under evenOdd, a point on the central bar lies inside the outer circle, the inner circle and
     * the bar. That is three boundaries, which is odd, so the bar is filled. The space between the
     * two circles crosses one boundary and is filled too, while the rest of the inner disc crosses
     * two and stays empty.
     */
    val coin: ImageVector = icon("coin", arrayOf(
        "M12 2 a10 10 0 1 1 0 20 a10 10 0 1 1 0 -20 Z M12 5 a7 7 0 1 0 0 14 a7 7 0 1 0 0 -14 Z M10.8 8 h2.4 v8 h-2.4 Z"
    ), evenOdd = true)

    val bulb: ImageVector = icon("bulb", arrayOf(
        "M12 2 a7 7 0 0 1 4.2 12.6 c-0.7 0.5 -1.2 1.3 -1.2 2.2 V18 H9 v-1.2 c0 -0.9 -0.5 -1.7 -1.2 -2.2 A7 7 0 0 1 12 2 Z",
        "M9 19.5 h6 V21 a1.5 1.5 0 0 1 -1.5 1.5 h-3 A1.5 1.5 0 0 1 9 21 Z"
    ))

    val check: ImageVector = icon("check", arrayOf(
        "M4 12.6 L6 10.6 L9.6 14.2 L18 5.8 L20 7.8 L9.6 18.2 Z"
    ))

    val trophy: ImageVector = icon("trophy", arrayOf(
        "M6 3 h12 v2 h3 v2.5 a4.5 4.5 0 0 1 -4.3 4.5 A6 6 0 0 1 13 15.7 V18 h3 v3 H8 v-3 h3 v-2.3 A6 6 0 0 1 7.3 12 A4.5 4.5 0 0 1 3 7.5 V5 h3 Z " +
            "M18 7 v2.8 a2.5 2.5 0 0 0 1 -2 V7 Z M5 7 v0.8 a2.5 2.5 0 0 0 1 2 V7 Z"
    ), evenOdd = true)

    val back: ImageVector = icon("back", arrayOf(
        "M10.6 4.6 L12 6 L7 11 H21 v2 H7 l5 5 l-1.4 1.4 L3.2 12 Z"
    ))

    val backspace: ImageVector = icon("backspace", arrayOf(
        "M8 4 h12 a2 2 0 0 1 2 2 v12 a2 2 0 0 1 -2 2 H8 L1.5 12 Z " +
            "M11.3 8.3 l-1.4 1.4 L12.2 12 l-2.3 2.3 l1.4 1.4 l2.3 -2.3 l2.3 2.3 l1.4 -1.4 L15 12 l2.3 -2.3 l-1.4 -1.4 l-2.3 2.3 Z"
    ), evenOdd = true)

    val refresh: ImageVector = icon("refresh", arrayOf(
        "M12 4 a8 8 0 0 1 7.4 5 H22 l-3.5 4.5 L15 9 h2.2 A6 6 0 1 0 18 13.5 h2.1 A8 8 0 1 1 12 4 Z"
    ))

    val flame: ImageVector = icon("flame", arrayOf(
        "M12 2 c1 3.4 5.5 5.6 5.5 11 a5.5 5.5 0 0 1 -11 0 c0 -2.6 1.3 -4.3 2.5 -5.6 c0.2 1.8 1 2.9 2.1 3.3 C10.6 7.6 11.2 4.6 12 2 Z"
    ))

    val play: ImageVector = icon("play", arrayOf(
        "M7 4.5 v15 a1 1 0 0 0 1.5 0.9 l12 -7.5 a1 1 0 0 0 0 -1.8 l-12 -7.5 A1 1 0 0 0 7 4.5 Z"
    ))

    /**
     * The fill rule is chosen once and applied to every string of the icon. The 24f viewport
     * matches the 24.dp size, so one path unit maps to one dp.
     */
    private fun icon(name: String, paths: Array<String>, evenOdd: Boolean = false): ImageVector {
        val b = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
        // Each string becomes its own path, so the fill rule only compares subpaths within the
        // same string.
        for (p in paths) {
            b.addPath(
                PathParser().parsePathString(p).toNodes(),
                pathFillType = if (evenOdd) PathFillType.EvenOdd else PathFillType.NonZero,
                fill = SolidColor(Color.Black)
            )
        }
        // Each call creates a new builder and builds it exactly once.
        return b.build()
    }
}
