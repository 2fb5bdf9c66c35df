/*
 * Hides the host activity's navigation while the list scrolls down (dy > 0) and shows it while
 * scrolling up, leaving it unchanged when dy is 0. The activity must implement INavContainer, or
 * the cast throws.
 */
package com.leo.xposed.xradiant.ui.base

import androidx.recyclerview.widget.RecyclerView
import com.leo.xposed.xradiant.interfaces.INavContainer

class BasePreferenceFragmentOnCreateRecyclerViewScrollListener(
    private val fragment: BasePreferenceFragment
) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        val activity = fragment.activity
        if (dy > 0) {
            (activity as INavContainer).hideNavigation()
        } else if (dy < 0) {
            (activity as INavContainer).showNavigation()
        }
    }
}
