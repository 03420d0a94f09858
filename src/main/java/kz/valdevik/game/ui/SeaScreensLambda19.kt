package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Draw callback that passes its nine captured values, followed by the DrawScope, to
 * seaScreensLambda19 in declared order.
 */
class SeaScreensLambda19(
    private val `$list`: List<Any>,
    private val `$map`: Map<Any, Any>,
    private val `$set`: Set<Any>,
    private val `$anim`: Animatable<Float, AnimationVector1D>,
    private val `$anim2`: Animatable<Float, AnimationVector1D>,
    private val `$set2`: Set<Any>,
    private val `$intState`: MutableIntState,
    private val `$intState2`: MutableIntState,
    private val `$state`: MutableState<Any>
) : (DrawScope) -> Any {
    override fun invoke(drawScope: DrawScope): Any {
        return seaScreensLambda19(`$list`, `$map`, `$set`, `$anim`, `$anim2`, `$set2`, `$intState`, `$intState2`, `$state`, drawScope)
    }
}
