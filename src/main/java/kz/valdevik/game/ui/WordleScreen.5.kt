package kz.valdevik.game.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kz.valdevik.game.data.Lang
import kz.valdevik.game.data.LetterState
import kz.valdevik.game.data.tr

@Composable
private fun Keyboard(
    lang: Lang,
    map: Map<Char, LetterState>,
    onKey: (Char) -> Unit,
    onEnter: () -> Unit,
    onBack: () -> Unit
) {
    val rows = lang.rows
    // Layouts with more than three rows get 48 dp keys instead of 56 dp, so the keyboard stays
    // about as tall.
    val keyH = if (rows.size > 3) 48.dp else 56.dp
    val gap = 4.dp
    Column(
        Modifier
            .fillMaxWidth()
            .background(Bg)
            .padding(horizontal = gap, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        rows.forEachIndexed { ri, row ->
            // В последнем ряду по краям стоят «Ввод» и «Стереть».
            val isLast = ri == rows.lastIndex
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(gap)
            ) {
                if (isLast) {
                    // Weight 1.7 against 1 per letter: with seven letters the row splits into 10.4
                    // shares, and this key gets 1.7 of them.
                    Key(tr("Ввод", "OK"), Modifier.weight(1.7f).height(keyH), Primary, Color.White, 14.sp, onEnter)
                }
                row.forEach { ch ->
                    val st = map[ch]
                    Key(
                        ch.toString(),
                        Modifier.weight(1f).height(keyH),
                        if (st == null) KeyBg else tileColor(st),
                        when (st) {
                            // A letter with no state yet keeps the plain key colours.
                            null -> Ink
                            LetterState.PRESENT -> TilePresentInk
                            else -> Color.White
                        },
                        18.sp
                    ) { onKey(ch) }
                }
                if (isLast) {
                    // The label is empty because the glyph shows the key, and the content
                    // description gives it a spoken name.
                    Key(
                        "",
                        Modifier.weight(1.7f).height(keyH),
                        KeyBg, Ink, 20.sp,
                        onClick = onBack,
                        glyph = GameIcons.backspace,
                        glyphContentDescription = tr("Стереть букву", "Әріпті өшіру")
                    )
                }
            }
        }
    }
}
