/*
 * Stores accounts in Room keyed by userId. insert replaces the account with the same userId, and
 * updatePwd changes only its password and returns the number of rows changed, which is 0 when
 * there is no such user.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** The login account and the accounts settings are kept for; accountMode 0 = global config. */
@Entity
data class User(
    @PrimaryKey val userId: String,
    val password: String,
    val nickName: String? = null,
    val account: String,
    val displayName: String? = null,
    val headImageUrl: String? = null,
    val accountMode: Int = 0,
)

@Dao
interface UserDao {
    @Query("SELECT * FROM User")
    fun getList(): List<User>

    /**
     * LIMIT 1 without ORDER BY returns an arbitrary one of several stored users.
     */
    @Query("SELECT * FROM User LIMIT 1")
    fun getUser(): User?

    @Query("UPDATE User SET password = :password WHERE userId = :userId")
    fun updatePwd(userId: String, password: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(user: User)
}
