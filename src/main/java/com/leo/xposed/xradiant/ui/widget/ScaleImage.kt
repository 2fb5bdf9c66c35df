package com.leo.xposed.xradiant.ui.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * The image of the floating window's scale handle.
 */
class ScaleImage(context: Context, attrs: AttributeSet?) : AppCompatImageView(context, attrs)
