/*
 * Logs each finished run of a named job and answers whether it already ran today or in the current
 * month, which lets a caller skip a job that is already done. Times are epoch milliseconds,
 * divided by 1000 for SQLite's unixepoch and compared in the device's local time zone.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import unnamed.AppDatabase

/** One completed run of a named job (login, monthly statistics, help collect, ...). */
@Entity
data class TaskRecord(
    val tag: String? = null,
    val userId: String? = null,
    val name: String,
    val completionTime: Long = System.currentTimeMillis(),
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
) {
    fun save() = AppDatabase.getInstance().taskRecordDao.insert(this)
}

@Dao
interface TaskRecordDao {
    @Query(
        "SELECT EXISTS(SELECT 1 FROM TaskRecord WHERE name = :name AND " +
            "date(completionTime / 1000, 'unixepoch', 'localtime') = date('now', 'localtime'))"
    )
    fun hasToday(name: String): Boolean

    @Query(
        "SELECT EXISTS(SELECT 1 FROM TaskRecord WHERE tag IS :tag AND userId IS :userId AND name = :name AND " +
            "date(completionTime / 1000, 'unixepoch', 'localtime') = date('now', 'localtime'))"
    )
    /**
     * IS instead of = lets a null tag or userId match rows where that column is also null.
     */
    fun hasToday(tag: String?, userId: String?, name: String): Boolean

    @Query(
        "SELECT EXISTS(SELECT 1 FROM TaskRecord WHERE name = :name AND " +
            "strftime('%Y-%m', completionTime / 1000, 'unixepoch', 'localtime') = strftime('%Y-%m', 'now', 'localtime'))"
    )
    /**
     * Compares only year and month, so a run on the 1st counts for the whole month.
     */
    fun hasMonth(name: String): Boolean

    /** The latest record of each name. */
    @Query(
        "SELECT * FROM TaskRecord AS r WHERE name IN (:names) AND " +
            "completionTime = (SELECT MAX(completionTime) FROM TaskRecord WHERE name = r.name)"
    )
    /**
     * If two records of one name share the latest completionTime, both are returned.
     */
    fun getLastCompletedByName(names: List<String>): List<TaskRecord>

    @Insert
    fun insert(record: TaskRecord): Long
}
