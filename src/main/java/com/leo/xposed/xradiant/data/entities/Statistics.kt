package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Index
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import unnamed.AppDatabase

/**
 * Energy of one event (type 0 collect, 1 help/revive, 2 pour, 3 special collect) with friend
 * userId and own account uUserId. state 1 marks a monthly summary row; the unique index is the key
 * that the monthly roll-up's INSERT OR REPLACE replaces on.
 */
@Entity(
    tableName = "statistics",
    indices = [Index(value = ["time", "type", "userId", "uUserId", "state"], unique = true)]
)
data class Statistics(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val energy: Long?,
    val type: Int,
    val userId: String?,
    val uUserId: String?,
    val time: Long = System.currentTimeMillis(),
    val state: Int = 0,
) {
    /** Returns the row id. */
    fun save(): Long = AppDatabase.getInstance().statisticsDao.insert(this)
}

@Dao
interface StatisticsDao {
    @Query("SELECT * FROM statistics")
    fun getAll(): List<Statistics>

    @Insert
    fun insert(statistics: Statistics): Long
}
