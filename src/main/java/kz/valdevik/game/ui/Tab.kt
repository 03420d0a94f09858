/*
 * Defines the navigation tabs, each with a Russian and a Kazakh caption and an icon.
 */
package kz.valdevik.game.ui

import androidx.compose.ui.graphics.vector.ImageVector
import kz.valdevik.game.data.tr

/** Вкладки навигации. inNav=false — вкладка есть (Tasks), но скрыта из меню. */
enum class Tab(private val ru: String, private val kz: String, val icon: ImageVector, val inNav: Boolean = true) {
    HOME("Главная", "Басты", GameIcons.mountain),
    GAMES("Игры", "Ойындар", GameIcons.tiles),
    RATING("Рейтинг", "Рейтинг", GameIcons.podium),
    SHOP("Лавка", "Дүкен", GameIcons.shop),
    PROFILE("Профиль", "Профиль", GameIcons.person),
    TASKS("Задания", "Тапсырмалар", GameIcons.tasks, inNav = false);
    /**
     * This getter has no backing field, so the label is rebuilt through tr on every read rather
     * than fixed when the enum is created.
     */
    val label get() = tr(ru, kz)
}
