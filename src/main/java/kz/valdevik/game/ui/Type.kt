package kz.valdevik.game.ui

import androidx.compose.ui.text.TextStyle

/** Типографская шкала на Golos: размер, вес, множитель высоты строки, трекинг в em. */
object Type {
    /**
     * 40 sp at 1.1 gives a 44 sp line height. -0.02 em tracking is -0.8 sp.
     */
    val display = style(40, 900, 1.1f, -0.02f)
    val title = style(22, 800, 1.25f, -0.01f)
    val heading = style(18, 700, 1.3f)
    val body = style(16, 400, 1.5f)
    val bodyStrong = style(16, 600, 1.5f)
    val small = style(14, 400, 1.45f)
    val caption = style(13, 500, 1.4f)
}
