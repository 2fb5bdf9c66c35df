package unnamed

import com.google.android.material.appbar.AppBarLayout
import com.leo.xposed.xradiant.databinding.ActivityAboutBinding
import kotlin.math.abs

// The call forms the About screen uses.

/** Fades the about screen's header (icon and version) out as the app bar collapses. */
class AppBarOffsetListener(private val binding: ActivityAboutBinding) : AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        val range = appBarLayout.totalScrollRange
        val alpha = if (range == 0) 1f else 1f - abs(verticalOffset).toFloat() / range
        binding.appIcon.alpha = alpha
        binding.versionName.alpha = alpha
    }
}
