/*
 * Stores donations in Room keyed by id. DonateDao inserts rows, replacing any row with the same
 * id, and reads them all back.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import java.math.BigDecimal
import java.time.Instant

/** One donation; an empty name is shown as the anonymous label. */
@Entity
data class Donate(
    @PrimaryKey val id: Long,
    val name: String,
    val amount: BigDecimal,
    val dateTime: Instant? = null,
    val type: String? = null,
)

@Dao
interface DonateDao {
    /**
     * There is no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    @Query("SELECT * FROM Donate")
    fun getAll(): List<Donate>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg donates: Donate)
}
