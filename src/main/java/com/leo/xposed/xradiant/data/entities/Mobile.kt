package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** A phone number, imported from a file or generated from a prefix. */
@Entity
data class Mobile(@PrimaryKey val mobile: String)

@Dao
interface MobileDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    fun insert(vararg mobiles: Mobile)

    @Query("SELECT MAX(mobile) FROM Mobile WHERE mobile LIKE :like")
    fun getPrefixMaxNum(like: String): String?
}
