/*
 * Stores script tasks in Room and turns a task's cron into short Chinese text for display.
 * convertCron first normalises the six fields and tries the every-N-seconds, every-N-minutes and
 * every-N-hours patterns. Otherwise it needs a fixed second and minute, expands a comma list of
 * hours into times, and picks daily, weekly, monthly or yearly wording. Any shape it does not
 * recognise is returned as the original text. TaskDao reads all tasks and replaces them by id.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.leo.xposed.xradiant.data.dto.TaskCallback
import java.time.Instant

/**
 * A script task (also the server's task list item, data.dto.TaskDto). state: 0 unreviewed,
 * 1 reviewed, 2 disabled; type: app, user, Foundation, Foundationscript, script or userscript;
 * cron has 6 fields (seconds first); parameters is the text of a JSON object.
 */
@Entity
data class Task(
    @PrimaryKey val id: String = "",
    val name: String? = null,
    val description: String? = null,
    val taskLogic: String? = null,
    val taskMethodParam: String? = null,
    val exeCount: Int = 1,
    val taskResult: String? = null,
    val state: Int = 0,
    val cron: String? = null,
    val callback: TaskCallback? = null,
    val type: String? = null,
    val createBy: String? = null,
    val parameters: String? = null,
    val headImageUrl: String? = null,
    val nickName: String? = null,
    val stateName: String? = null,
    val uploadUserId: String? = null,
    val createTime: Instant = Instant.now(),
    val updateTime: Instant = Instant.now(),
) {
    /** parameters as a JSON object, null when absent or not an object (computed, not stored). */
    val getParameters: JsonObject?
        get() = runCatching { JsonParser.parseString(parameters).asJsonObject }.getOrNull()

    fun convertCron(): String = convertCron(cron)

    companion object {
        private val weekNames = mapOf(
            "0" to "日", "1" to "一", "2" to "二", "3" to "三", "4" to "四", "5" to "五", "6" to "六", "7" to "日",
            "SUN" to "日", "MON" to "一", "TUE" to "二", "WED" to "三", "THU" to "四", "FRI" to "五", "SAT" to "六",
        )

        /**
         * A readable form of a 6-field cron (second minute hour day month week), e.g.
         * "0 30 8 * * ?" gives "每天08:30:00"; anything it cannot read comes back as given.
         */
        fun convertCron(cron: String?): String {
            if (cron.isNullOrBlank()) return ""
            // A ? is treated like *, so day and week placeholders compare equal; "0 30 8 * * ?"
            // becomes [0, 30, 8, *, *, *].
            val fields = cron.trim().split(Regex("\\s+")).map { if (it == "?") "*" else it }
            // Expressions with five or seven fields are returned unchanged.
            if (fields.size != 6) return cron
            // Destructuring a list only reaches the fifth element, so week is read by index on the
            // next line.
            val (sec, min, hour, day, month) = fields
            val week = fields[5]
            val every = Regex("(?:\\*|0)/(\\d+)")
            val number = Regex("\\d{1,2}")
            val rest = listOf(day, month, week)
            every.matchEntire(sec)?.let { m ->
                if (min == "*" && hour == "*" && rest.all { it == "*" }) return "每${m.groupValues[1]}秒"
            }
            every.matchEntire(min)?.let { m ->
                if (number.matches(sec) && hour == "*" && rest.all { it == "*" }) return "每${m.groupValues[1]}分钟"
            }
            every.matchEntire(hour)?.let { m ->
                if (number.matches(sec) && number.matches(min) && rest.all { it == "*" }) return "每${m.groupValues[1]}小时"
            }
            if (!number.matches(sec) || !number.matches(min)) return cron
            val hours = hour.split(",")
            if (hours.any { !number.matches(it) }) return cron
            // Each hour becomes its own time, so hours "8,20" with minute 30 and second 0 give
            // "08:30:00、20:30:00".
            val time = hours.joinToString("、") { "%02d:%02d:%02d".format(it.toInt(), min.toInt(), sec.toInt()) }
            return when {
                day == "*" && month == "*" && week == "*" -> "每天$time"
                day == "*" && month == "*" -> {
                    // Week names are upper-cased, so "mon" matches. Any entry missing from
                    // weekNames, such as a range like 1-5, makes convertCron return the raw cron.
                    val days = week.uppercase().split(",").map { weekNames[it] ?: return cron }
                    "每周" + days.joinToString("、") + time
                }
                // For example, "0 0 9 15 * ?" gives 每月15日09:00:00.
                week == "*" && month == "*" && number.matches(day) -> "每月${day}日$time"
                // For example, "0 0 9 1 10 ?" gives 每年10月1日09:00:00.
                week == "*" && number.matches(month) && number.matches(day) -> "每年${month}月${day}日$time"
                else -> cron
            }
        }
    }
}

@Dao
interface TaskDao {
    @Query("SELECT * FROM Task")
    fun getAll(): List<Task>

    /**
     * REPLACE overwrites a stored task that has the same id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg tasks: Task)
}
