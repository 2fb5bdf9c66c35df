package com.leo.xposed.xradiant

import android.content.res.Resources
import java.util.Locale

/** The locale of a language setting: "SYSTEM" is the system's own, any other value a language tag. */
object LocaleHelper {
    fun getLocale(tag: String): Locale =
        if (tag == "SYSTEM") Resources.getSystem().configuration.locales[0] else Locale.forLanguageTag(tag)
}
