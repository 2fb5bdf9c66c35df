/*
 * Stores per-user setting values in Room, keyed by the pair of action id and user id, so each user
 * holds at most one value per action.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import unnamed.AppDatabase

/** The value one user (userId "0" = global) gave an action. */
@Entity(primaryKeys = ["actionId", "userId"])
data class UserAction(
    val actionId: Long,
    val userId: String,
    var value: String?,
    var lastTime: Long = System.currentTimeMillis(),
) {
    /**
     * save replaces the value and lastTime stored for the pair. lastTime is set when the object is
     * created, not when it is saved.
     */
    fun save() = AppDatabase.getInstance().userActionDao.insert(this)
}

@Dao
interface UserActionDao {
    @Query("SELECT * FROM UserAction WHERE actionId = :actionId AND userId = :userId")
    fun findById(actionId: Long, userId: String): UserAction?

    @Query("SELECT * FROM UserAction WHERE actionId IN (:ids)")
    fun getByIds(ids: List<Long>): List<UserAction>

    @Query("SELECT * FROM UserAction")
    fun getAll(): List<UserAction>

    /**
     * Clears the values of every user, the global ones included.
     */
    @Query("DELETE FROM UserAction")
    fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg userActions: UserAction)
}
