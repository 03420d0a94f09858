package kz.valdevik.game.data

import java.time.LocalDate
import java.time.ZoneOffset

/**
 * A fixed UTC+5 offset means the game day changes at the same moment for everyone, whatever the
 * device's time zone.
 */
fun gameToday(): LocalDate = LocalDate.now(ZoneOffset.ofHours(5))

const val MAX_ENERGY = 5
/**
 * 20 × 60 × 1000 = 1,200,000 ms.
 */
const val REGEN_MS = 20 * 60 * 1000L // 20 мин
const val HINT_PRICE = 20
const val FREEZE_PRICE = 50
const val ENERGY_COIN_PRICE = 40
const val ENERGY_FULL_GEM_PRICE = 30
const val MAP_STEPS = 5
private const val START_GEMS = 20
private const val SUMMIT_GEMS = 10
val WORDLE_REWARD = listOf(100, 80, 60, 40, 30, 20)
