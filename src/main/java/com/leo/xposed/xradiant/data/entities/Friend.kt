package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.Query

/** A friend of an account; statistics rows name it by userId. */
@Entity
data class Friend(
    @PrimaryKey val userId: String,
    val nickName: String? = null,
    val account: String? = null,
    val headImageUrl: String? = null,
)

@Dao
interface FriendDao {
    @Query("SELECT * FROM Friend")
    fun getAll(): List<Friend>
}
