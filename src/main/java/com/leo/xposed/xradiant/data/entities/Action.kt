package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/**
 * One setting of a menu. type selects the preference (0/4 download config, 1/6 multi select,
 * 2 text, 3 decimal text, 7 switch, 8 simple menu, 9 click, 10 select with value); entryType 1
 * lists the rows of entryTable, 2 the JSON array of the extension named entryWhere.
 */
@Entity
data class Action(
    @PrimaryKey val id: Long,
    val menuId: Long,
    val title: String? = null,
    val description: String? = null,
    val type: Int,
    val defaultValue: String? = null,
    val icon: String? = null,
    val entries: String? = null,
    val entryValues: String? = null,
    val entryType: Int? = null,
    val entryTable: String? = null,
    val entryWhere: String? = null,
    val entryColumn: String? = null,
    val entryDisplayColumn: String? = null,
    val entryDisplayFormat: String? = null,
    val group: String? = null,
    val isEnable: Boolean? = null,
    val isShow: Boolean,
)

@Dao
interface ActionDao {
    @Query("SELECT * FROM `Action` WHERE id = :id")
    fun findById(id: Long): Action?

    @Query("SELECT * FROM `Action` ORDER BY id")
    fun getAll(): List<Action>

    @Query("SELECT * FROM `Action` WHERE menuId = :menuId ORDER BY id")
    fun findByMenuId(menuId: Long): List<Action>

    @Query("SELECT EXISTS(SELECT 1 FROM `Action` WHERE menuId = :menuId)")
    fun hasByMenuId(menuId: Long): Boolean

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg actions: Action)
}
