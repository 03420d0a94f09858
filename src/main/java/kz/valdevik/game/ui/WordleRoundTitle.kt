package kz.valdevik.game.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kz.valdevik.game.data.tr

// Title of the leave dialog; a duel asks about giving up instead.
internal class WordleRoundTitle(
    private val duel: DuelHooks?
) {
    @Composable
    operator fun invoke() {
        // Both branches must assign ru and kk together; Kotlin refuses to compile a read of either
        // unassigned.
        val ru: String
        val kk: String
        if (duel != null) {
            ru = "Сдаться?"
            kk = "Берілесің бе?"
        } else {
            ru = "Выйти из игры?"
            kk = "Ойыннан шығу керек пе?"
        }
        Text(tr(ru, kk), style = Type.title)
    }
}
