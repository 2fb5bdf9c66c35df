/*
 * Stand-in for the library com.absinthe.libraries.utils, which no package registry serves: only
 * the members this app calls, written from its callers.
 */
package com.absinthe.libraries.utils.view

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * The header of a bottom sheet: a drag handle over a centred [title].
 */
class BottomSheetHeaderView(context: Context) : LinearLayout(context) {
    private val handle = View(context).apply {
        layoutParams = LayoutParams(dp(32), dp(4)).apply { bottomMargin = dp(12) }
        background = GradientDrawable().apply {
            cornerRadius = dp(2).toFloat()
            setColor(0x66888888)
        }
    }

    val title = TextView(context).apply {
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        setTypeface(typeface, Typeface.BOLD)
        gravity = Gravity.CENTER
    }

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
        setPadding(0, dp(8), 0, dp(8))
        addView(handle)
        addView(title)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density + 0.5f).toInt()
}
