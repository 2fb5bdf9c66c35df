/*
 * Stores the menu tree in Room as rows linked by parentId, and MenuDao walks it one level at a
 * time. findByParentId gives one level in id order, hasChild tells whether a row has a level below
 * it, and findById fetches a single row.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query

/** A menu row; root menus have parentId -100. */
@Entity
data class Menu(
    @PrimaryKey val id: Long,
    val parentId: Long,
    val key: String? = null,
    val title: String,
    val icon: String? = null,
    val isEnabled: Boolean,
    val isShow: Boolean,
)

@Dao
interface MenuDao {
    @Query("SELECT * FROM Menu WHERE id = :id")
    fun findById(id: Long): Menu?

    @Query("SELECT EXISTS(SELECT 1 FROM Menu WHERE parentId = :id)")
    fun hasChild(id: Long): Boolean

    /**
     * Passing -100 lists the root menus.
     */
    @Query("SELECT * FROM Menu WHERE parentId = :parentId ORDER BY id")
    fun findByParentId(parentId: Long): List<Menu>

    @Query("SELECT * FROM Menu ORDER BY id")
    fun getAll(): List<Menu>

    /**
     * REPLACE overwrites the row with the same id, so inserting a menu again updates it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg menus: Menu)
}
