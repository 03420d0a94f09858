package kz.valdevik.game.ui

import androidx.compose.runtime.Composer

import kz.valdevik.game.data.GameViewModel
import kz.valdevik.game.data.Reward

/**
 * Composable content that passes its fifteen captured values, followed by the Composer and Int, to
 * seaScreensLambda32. Argument order must match that function's parameter list exactly.
 */
class SeaScreensLambda32(
    private val `$model`: GameViewModel,
    private val `$view`: SeaView,
    private val `$title`: String,
    private val `$subtitle`: String,
    private val `$reward`: Reward?,
    private val `$busy`: Boolean,
    private val `$onBack`: () -> Unit,
    private val `$onRetry`: () -> Unit,
    private val `$onSelect`: (Int) -> Unit,
    private val `$onChange`: (Int) -> Unit,
    private val `$onNext`: () -> Unit,
    private val `$onHelp`: () -> Unit,
    private val `$onClose`: () -> Unit,
    private val `$count`: Int,
    private val `$total`: Int
) : (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, i: Int) {
        seaScreensLambda32(
            `$model`, `$view`, `$title`, `$subtitle`, `$reward`, `$busy`, 
            `$onBack`, `$onRetry`, `$onSelect`, `$onChange`, `$onNext`, 
            `$onHelp`, `$onClose`, `$count`, `$total`, composer, i
        )
    }
}
