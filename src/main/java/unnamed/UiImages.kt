package unnamed

import android.content.Context
import androidx.preference.Preference
import coil3.Image
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.asDrawable
import coil3.target.Target
import coil3.transform.CircleCropTransformation

object ImageLoaderProvider {
    /** The app's shared image loader. */
    fun get(context: Context): ImageLoader = SingletonImageLoader.get(context)

    fun newImageLoader(context: Context): ImageLoader = ImageLoader.Builder(context).build()
}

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

/** The list rows' icon shape: a circle. */
typealias ImageTransformation = CircleCropTransformation
