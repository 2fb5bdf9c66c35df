package unnamed

import android.content.Context
import androidx.preference.Preference
import coil3.Image
import coil3.asDrawable
import coil3.target.Target

/**
 * Image load target that sets the loaded image as a preference's icon.
 */
class IconLoader(private val preference: Preference, private val context: Context) : Target {
    @Suppress("UNUSED_PARAMETER")
    constructor(case: Int, preference: Preference, context: Context) : this(preference, context)

    override fun onSuccess(result: Image) {
        preference.icon = result.asDrawable(context.resources)
    }
}
