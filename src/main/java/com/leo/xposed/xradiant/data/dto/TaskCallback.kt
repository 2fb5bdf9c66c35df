package com.leo.xposed.xradiant.data.dto

/**
 * How a task's reply is read: values extracted by match into keys, an assertion on a key, the
 * success message template and text replacements.
 */
data class TaskCallback(
    val extracts: List<Extract>? = null,
    val assert: Assert? = null,
    val sucMsg: String? = null,
    val replaces: List<Replace>? = null,
) {
    data class Extract(val match: String? = null, val key: String? = null, val value: String? = null)

    data class Assert(val key: String? = null, val value: Any? = null)

    data class Replace(val match: String? = null, val replacement: String? = null)
}
