package kz.valdevik.game.data

/** Задания дня: основные и бонусное. */
data class DayTasks(val main: List<TaskDef>, val bonus: TaskDef) {
    /**
     * A new list is built on each read, with the bonus task always last.
     */
    val all: List<TaskDef> get() = main + bonus
}
