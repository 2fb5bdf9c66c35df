/*
 * A text view built in code that fills its parent's width, centres its message and pads it 32 dp
 * above and below.
 */
package com.leo.xposed.xradiant.ui.widget

import android.content.Context
import android.view.Gravity
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import unnamed.dp

/**
 * What an empty list shows: a centred "no data" line.
 */
class EmptyListView(context: Context) : AppCompatTextView(context) {
    init {
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        gravity = Gravity.CENTER
        // The dp extension converts to pixels, so the gap keeps its visual size across screen
        // densities.
        setPadding(0, 32.dp, 0, 32.dp)
        text = "暂无数据"
    }
}
