/*
 * Holds the update dialog's button contents as top-level composable lambdas, each passing a
 * Russian and a Kazakh string to tr and showing the result as Text.
 */
package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import kz.valdevik.game.data.tr

// Stable @Composable lambdas used as the update dialog's button contents.

internal val updateDialogDownloadLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Скачать обновление", "Жаңартуды жүктеу"),
        color = Color.White, fontWeight = FontWeight.ExtraBold
    )
}

/**
 * The later label keeps Text's default color and weight, unlike the download label's white
 * extra-bold text.
 */
internal val updateDialogLaterLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Позже", "Кейінірек"))
}
