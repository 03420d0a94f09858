package kz.valdevik.game.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Staggers items by 100ms each, so index 3 starts at 300ms and ends at 600ms. A delay of zero or
 * less returns at once.
 */
internal suspend fun fadeIn(index: Int, animatable: Animatable<Float,AnimationVector1D>){
    delay(index * 100L)
    animatable.animateTo(1f, tween(300))
}
