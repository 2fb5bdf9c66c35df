package com.leo.xposed.xradiant.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import unnamed.DimensionUtil

/**
 * A view group that its subclasses lay out by hand: children are measured from their layout
 * params and placed at given offsets, from the start edge or (fromRight) the end edge.
 */
abstract class AViewGroup(context: Context) : ViewGroup(context) {

    class LayoutParams : MarginLayoutParams {
        constructor(width: Int, height: Int) : super(width, height)
        constructor(source: ViewGroup.LayoutParams) : super(source)
        constructor(source: MarginLayoutParams) : super(source)
        constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    }

    fun getDp(value: Int): Int = DimensionUtil.dp(value)

    /** Places [view] at its measured size with its left (or, fromRight, its right) edge [x] from that side. */
    fun layout(view: View, x: Int, y: Int, fromRight: Boolean = false) {
        val left = if (fromRight) measuredWidth - x - view.measuredWidth else x
        view.layout(left, y, left + view.measuredWidth, y + view.measuredHeight)
    }

    @JvmName("layoutAt")
    fun View.layout(x: Int, y: Int, fromRight: Boolean = false) = this@AViewGroup.layout(this, x, y, fromRight)

    fun toVerticalCenter(view: View, parent: View): Int = (parent.measuredHeight - view.measuredHeight) / 2

    fun toHorizontalCenter(view: View, parent: View): Int = (parent.measuredWidth - view.measuredWidth) / 2

    /** Measures [view] with the specs its layout params ask for inside this group. */
    fun autoMeasure(view: View) {
        view.measure(defaultWidthMeasureSpec(view, this), defaultHeightMeasureSpec(view, this))
    }

    fun toExactlyMeasureSpec(size: Int): Int = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)

    fun toAtMostMeasureSpec(size: Int): Int = MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST)

    fun defaultWidthMeasureSpec(view: View, parent: ViewGroup): Int = when (val width = view.layoutParams.width) {
        ViewGroup.LayoutParams.MATCH_PARENT -> toExactlyMeasureSpec(parent.measuredWidth)
        ViewGroup.LayoutParams.WRAP_CONTENT -> toAtMostMeasureSpec(parent.measuredWidth)
        else -> toExactlyMeasureSpec(width)
    }

    fun defaultHeightMeasureSpec(view: View, parent: ViewGroup): Int = when (val height = view.layoutParams.height) {
        ViewGroup.LayoutParams.MATCH_PARENT -> toExactlyMeasureSpec(parent.measuredHeight)
        ViewGroup.LayoutParams.WRAP_CONTENT -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        else -> toExactlyMeasureSpec(height)
    }

    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean = p is LayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = LayoutParams(context, attrs)

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams =
        if (p is MarginLayoutParams) LayoutParams(p) else LayoutParams(p)
}
