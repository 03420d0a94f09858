package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kz.valdevik.game.data.tr

@Composable
private fun RowScope.CancelOrDismissLabel(afford: Boolean) {
    // If the user cannot afford it, there is nothing to cancel, only to acknowledge.
    Text(if (afford) tr("Отмена", "Бас тарту") else tr("Понятно", "Түсінікті"))
}
