/*
 * Room calls these pairs when it reads and writes columns of these types. Each from* turns a field
 * into its stored value and each to* turns it back, and a null passes through both ways unchanged.
 * The callback pair uses the shared Gson instance from GsonProvider, so stored JSON has to match
 * the fields of TaskCallback.
 */
package com.leo.xposed.xradiant.data.entities

import androidx.room.TypeConverter
import com.leo.xposed.xradiant.data.dto.TaskCallback
import java.math.BigDecimal
import java.time.Instant
import unnamed.GsonProvider

/** Room column forms: Instant as epoch milliseconds, BigDecimal as text, TaskCallback as JSON. */
class Converters {
    @TypeConverter
    fun fromInstant(value: Instant?): Long? = value?.toEpochMilli()

    @TypeConverter
    fun toInstant(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(it) }

    /**
     * toPlainString avoids exponent form, so 1E+3 is stored as 1000.
     */
    @TypeConverter
    fun fromBigDecimal(value: BigDecimal?): String? = value?.toPlainString()

    /**
     * BigDecimal(String) throws NumberFormatException if the stored text is not a number.
     */
    @TypeConverter
    fun toBigDecimal(value: String?): BigDecimal? = value?.let { BigDecimal(it) }

    @TypeConverter
    fun fromCallback(value: TaskCallback?): String? = value?.let { GsonProvider.get().toJson(it) }

    @TypeConverter
    fun toCallback(value: String?): TaskCallback? = value?.let { GsonProvider.get().fromJson(it, TaskCallback::class.java) }
}
