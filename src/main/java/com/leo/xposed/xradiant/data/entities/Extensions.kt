package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** A named config from the server; data is the text of a JSON array. */
@Entity
data class Extensions(
    @PrimaryKey val name: String,
    val data: String,
)

@Dao
interface ExtensionsDao {
    @Query("SELECT * FROM Extensions WHERE name = :name")
    fun getByName(name: String): Extensions?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg extensions: Extensions)
}
