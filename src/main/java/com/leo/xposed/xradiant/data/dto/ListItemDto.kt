package com.leo.xposed.xradiant.data.dto

import com.leo.xposed.xradiant.data.entities.Task

/**
 * One row of ListDialog / ListAdapter: name and description, an icon (url: an address, Bitmap or
 * Drawable), three info lines, a sort key (order), the selection (switchState) and its value in
 * "id|value" mode, the backing object (item), the owning accounts (userId) and extra text (expand).
 * The secondary constructors take the same row under the names some lists give its parts.
 */
data class ListItemDto(
    val id: String,
    var name: String? = null,
    var description: CharSequence? = null,
    var url: Any? = null,
    var info: CharSequence? = null,
    var info1: CharSequence? = null,
    var info2: CharSequence? = null,
    var order: Long = 0L,
    var switchState: Boolean = false,
    var item: Any? = null,
    var value: String? = null,
    var userId: String? = null,
    var expand: String? = null,
) {
    /** title, subtitle, image, point, update, lastexe, checked, object, updateTime. */
    constructor(
        id: String,
        title: String?,
        subtitle: CharSequence?,
        image: Any?,
        point: CharSequence?,
        update: CharSequence?,
        checked: Boolean = false,
        lastexe: CharSequence? = null,
        `object`: Any?,
        updateTime: Long = 0L,
    ) : this(id, title, subtitle, image, point, update, lastexe, updateTime, checked, `object`)

    /** title, summary, startIcon. */
    constructor(
        id: String,
        title: String?,
        summary: CharSequence?,
        startIcon: Any?,
        info: CharSequence? = null,
        switchState: Boolean,
    ) : this(id, title, summary, startIcon, info, null, null, 0L, switchState)

    /** A task row whose info lines are numbered info1..info3. */
    constructor(
        id: String,
        title: String?,
        description: CharSequence?,
        url: Any?,
        info1: CharSequence?,
        info2: CharSequence?,
        info3: CharSequence?,
        order: Long,
        item: Task?,
    ) : this(id, title, description, url, info1, info2, info3, order, false, item)
}
