package com.leo.xposed.xradiant.ui.widget.prefs

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

/**
 * The row of a menu on a preference screen: its title and icon; a click opens the menu.
 */
class PreferenceHeader(context: Context, attrs: AttributeSet?) : Preference(context, attrs)
