package kz.valdevik.game.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import kz.valdevik.game.data.tr

// Stable @Composable lambdas used as the Wordle screen's button contents.

internal val exitLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Выйти", "Шығу"),
        color = danger,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Default color and weight, so the enclosing button's content color applies; only exitLabel
 * overrides the color.
 */
internal val continueLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("Продолжить", "Жалғастыру"))
}

/**
 * Bold like exitLabel, but without a color override.
 */
internal val newWordLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = tr("Новое слово", "Жаңа сөз"),
        fontWeight = FontWeight.Bold,
    )
}

internal val toGamesLabel: @Composable RowScope.() -> Unit = {
    Text(text = tr("К играм", "Ойындарға"))
}
