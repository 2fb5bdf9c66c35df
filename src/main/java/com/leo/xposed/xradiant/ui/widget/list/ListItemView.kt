/*
 * Builds a list row entirely in code: an outer frame holds one padded, touch-highlighted container
 * that draws an icon at the start, a check box at the end and up to five stacked text lines
 * between them. The container first measures every child, then narrows any text line wider than
 * the space left between icon and check box, and takes its own height from the stacked text lines.
 * Layout places the icon and check box first, because the text column's start depends on the
 * icon's measured width, then stacks each text line from the bottom of the one above.
 */
package com.leo.xposed.xradiant.ui.widget.list

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.children
import com.google.android.material.checkbox.MaterialCheckBox
import com.leo.xposed.xradiant.R.dimen
import com.leo.xposed.xradiant.ui.widget.AViewGroup
import unnamed.DimensionUtil
import unnamed.ThemeUtils

/**
 * Outer wrapper that adds nothing but the container; the adapter reaches every row view through
 * container.
 */
class ListItemView(context: Context) : FrameLayout(context) {
    /**
     * Holds all row views; it is set once in init and never replaced.
     */
    val container: ListItemContainerView

    init {
        val containerView = ListItemContainerView(context)
        // Top and bottom use the card padding while start and end use the horizontal activity
        // margin.
        val padding = ThemeUtils.dimenPx(dimen.main_card_padding, context)
        val margin = ThemeUtils.dimenPx(dimen.activity_horizontal_margin, context)
        containerView.setPadding(margin, padding, margin, padding)
        // selectableItemBackground is resolved from the theme so the whole container shows the
        // platform press feedback.
        containerView.setBackgroundResource(
            ThemeUtils.attrResId(android.R.attr.selectableItemBackground, context)
        )
        container = containerView
        addView(container)
    }

    /**
     * Children are added as icon, name, description, three info lines, then check box; onMeasure
     * walks them in that order, but onLayout addresses each field directly.
     */
    class ListItemContainerView(context: Context) : AViewGroup(context) {
        val icon: AppCompatImageView
        val name: AppCompatTextView
        val description: AppCompatTextView
        val info: AppCompatTextView
        val info1: AppCompatTextView
        val info2: AppCompatTextView
        val switch: MaterialCheckBox

        init {
            val iconView = AppCompatImageView(context)
            val iconSize = ThemeUtils.dimenPx(dimen.app_icon_size, context)
            // The icon is square, app_icon_size on each side.
            iconView.layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
            addView(iconView)
            icon = iconView
            val titleTextView = AppCompatTextView(context)
            name = titleTextView
            val titleTextViewLayoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // This start margin is the gap between icon and text column; onLayout and onMeasure
            // both read it back from name's params, so the lower text lines align with it without
            // a margin of their own.
            titleTextViewLayoutParams.marginStart = getDp(8)
            titleTextView.setLayoutParams(titleTextViewLayoutParams)
            name.setTypeface(Typeface.DEFAULT_BOLD)
            name.setTextColor(
                ThemeUtils.attrColor(
                    com.google.android.material.R.attr.colorOnSurface, context
                )
            )
            // Text sizes step down: 16sp for the name, 14sp for the description, 12sp for each
            // info line.
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            addView(name)
            val descriptionTextView = AppCompatTextView(context)
            description = descriptionTextView
            descriptionTextView.setLayoutParams(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            description.setTextColor(
                ThemeUtils.attrColor(
                    com.google.android.material.R.attr.colorOnSurface,
                    context
                )
            )
            description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            addView(description)
            val infoTextView = AppCompatTextView(context)
            info = infoTextView
            infoTextView.setLayoutParams(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // The three info lines share the platform darker gray, unlike the theme-colored name
            // and description.
            info.setTextColor(context.getColor(android.R.color.darker_gray))
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            addView(info)
            val info1TextView = AppCompatTextView(context)
            info1 = info1TextView
            info1TextView.setLayoutParams(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            info1.setTextColor(context.getColor(android.R.color.darker_gray))
            info1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            addView(info1)
            val info2TextView = AppCompatTextView(context)
            info2 = info2TextView
            info2TextView.setLayoutParams(LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            info2.setTextColor(context.getColor(android.R.color.darker_gray))
            info2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            addView(info2)
            // The check box does not toggle itself on click; its state is set from the data
            val switchView = object : MaterialCheckBox(context) {
                override fun toggle() {}
            }
            // This id matches the one the adapter registers for child clicks, so taps on the check
            // box reach the adapter's child click listener.
            switchView.id = android.R.id.toggle
            switchView.layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            switchView.background = null
            switch = switchView
            addView(switch)
        }

        /**
         * The icon is placed before the text because textStart below is derived from its measured
         * width.
         */
        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
            layout(icon, paddingStart, toVerticalCenter(icon, this))
            layout(switch, paddingEnd, toVerticalCenter(switch, this), true)
            // The text starts after the start padding and the icon width. The name's start margin
            // is added next, e.g. 48 + 144 + 24 = 216 px from the start edge.
            val textStart = paddingStart + icon.measuredWidth
            val layoutParams = name.getLayoutParams()
            val left =
                textStart + (if (layoutParams is MarginLayoutParams) layoutParams.marginStart else 0)
            // The name's top is the container's top padding; every line below is chained from it.
            layout(name, left, paddingTop)
            layout(description, left, name.bottom)
            // Each info line goes below the line before it, or at that line's top when it is hidden
            // (a hidden line is still placed, at the top the next visible line takes)
            layout(
                info,
                left,
                if (description.getVisibility() == VISIBLE) description.bottom else name.bottom
            )
            layout(
                info1,
                left,
                if (info.getVisibility() == VISIBLE) info.bottom else info.top
            )
            // info2 falls back to info1.top, which may itself have fallen back to info.top, so
            // hidden lines collapse upward in a chain: with info and info1 hidden, info2's top
            // equals info's top.
            layout(
                info2,
                left,
                if (info1.getVisibility() == VISIBLE) info1.bottom else info1.top
            )
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // The measuredWidth read below and kept in setMeasuredDimension comes from this call.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            // Every child, icon and check box included, gets its own size first; the width budget
            // below needs the icon and check box widths.
            for (view in children) {
                autoMeasure(view)
            }

            // Example: 1080 wide, 48 padding on each side, a 144 icon, a 24 name margin and a 120
            // check box give 1080 − 48 − 48 − 144 − 24 − 120 = 696 px for text.
            var totalAvailableWidth =
                measuredWidth - paddingStart - paddingEnd - icon.measuredWidth
            val layoutParams = name.getLayoutParams()
            totalAvailableWidth -=
                (if (layoutParams is MarginLayoutParams) layoutParams.marginStart else 0)
            totalAvailableWidth -= switch.measuredWidth
            // Only lines wider than the budget are measured again, at exactly that width, so long
            // text is held inside the gap instead of running under the check box.
            if (name.measuredWidth > totalAvailableWidth) {
                name.measure(
                    toExactlyMeasureSpec(totalAvailableWidth),
                    defaultHeightMeasureSpec(name, this)
                )
            }
            if (description.measuredWidth > totalAvailableWidth) {
                description.measure(
                    toExactlyMeasureSpec(totalAvailableWidth),
                    defaultHeightMeasureSpec(description, this)
                )
            }
            if (info.measuredWidth > totalAvailableWidth) {
                info.measure(
                    toExactlyMeasureSpec(totalAvailableWidth),
                    defaultHeightMeasureSpec(info, this)
                )
            }
            if (info1.measuredWidth > totalAvailableWidth) {
                info1.measure(
                    toExactlyMeasureSpec(totalAvailableWidth),
                    defaultHeightMeasureSpec(info1, this)
                )
            }
            if (info2.measuredWidth > totalAvailableWidth) {
                info2.measure(
                    toExactlyMeasureSpec(totalAvailableWidth),
                    defaultHeightMeasureSpec(info2, this)
                )
            }
            // The height comes only from the text column: top padding, the name, and each lower
            // line with its margins; the icon and check box heights are not added.
            val contentHeight =
                paddingTop + name.measuredHeight + DimensionUtil.heightWithMargin(description) +
                    DimensionUtil.heightWithMargin(info) + DimensionUtil.heightWithMargin(info1) +
                    DimensionUtil.heightWithMargin(info2)
            setMeasuredDimension(measuredWidth, paddingBottom + contentHeight)
        }
    }
}
