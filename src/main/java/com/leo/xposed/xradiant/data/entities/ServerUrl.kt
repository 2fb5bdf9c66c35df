package com.leo.xposed.xradiant.data.entities

import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction

/** A backend base URL with its measured latency (-1 = unreachable); enabled = the user's choice. */
@Entity
data class ServerUrl(
    @PrimaryKey val server: String,
    val latency: Long = -1,
    val isFastest: Boolean = false,
    val enabled: Boolean = false,
)

@Dao
abstract class ServerUrlDao {
    /** The chosen server, else the fastest one. */
    @Query("SELECT * FROM ServerUrl WHERE enabled = 1 OR isFastest = 1 ORDER BY enabled DESC LIMIT 1")
    abstract fun get(): ServerUrl?

    @Transaction
    open fun enable(server: String) {
        insertIgnore(ServerUrl(server))
        setEnabled(server)
    }

    /** Saves measured rows; a stored row keeps its enabled flag. */
    @Transaction
    open fun insert(vararg urls: ServerUrl) {
        insertIgnore(*urls)
        urls.forEach { updateLatency(it.server, it.latency, it.isFastest) }
    }

    @Query("UPDATE ServerUrl SET enabled = (server = :server)")
    protected abstract fun setEnabled(server: String)

    @Query("UPDATE ServerUrl SET latency = :latency, isFastest = :isFastest WHERE server = :server")
    protected abstract fun updateLatency(server: String, latency: Long, isFastest: Boolean)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    protected abstract fun insertIgnore(vararg urls: ServerUrl)
}
