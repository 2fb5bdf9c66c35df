/*
 * Keeps named values in Room, one row per name. insert replaces the row of that name, getByName
 * reads it, and has tells whether that row was written at or after a given time.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import unnamed.AppDatabase

/** A named value kept at run time (token, urIds, selected_template, ...). */
@Entity
data class RuntimeInfo(
    @PrimaryKey val name: String,
    var data: String? = null,
    val time: Long = System.currentTimeMillis(),
) {
    companion object {
        /**
         * Token and urIds are written as two separate inserts, each stamped with its own current
         * time. A null urIds still stores a row, with null data.
         */
        fun saveToken(token: String, urIds: String?) {
            val dao = AppDatabase.getInstance().runtimeInfoDao
            dao.insert(RuntimeInfo("token", token))
            dao.insert(RuntimeInfo("urIds", urIds))
        }
    }
}

@Dao
interface RuntimeInfoDao {
    @Query("SELECT * FROM RuntimeInfo WHERE name = :name")
    fun getByName(name: String): RuntimeInfo?

    @Query("SELECT EXISTS(SELECT 1 FROM RuntimeInfo WHERE name = :name AND time >= :since)")
    fun has(name: String, since: Long): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(info: RuntimeInfo)
}
