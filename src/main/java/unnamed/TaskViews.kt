package unnamed

import android.annotation.SuppressLint
import android.view.MotionEvent
import androidx.core.widget.NestedScrollView
import me.zhanghai.android.fastscroll.FastScrollerBuilder

/**
 * The task screen's scrolling result pane.
 */
class ScrollableTabHelper(private val scrollView: NestedScrollView) {
    /** A draggable scroll bar thumb that scrolls the pane to where it is dragged. */
    fun bindScrollTo() {
        FastScrollerBuilder(scrollView).useMd2Style().build()
    }

    /** While a drag runs inside the pane, its parents do not take the gesture over. */
    @SuppressLint("ClickableViewAccessibility")
    fun setupScrollSyncWithDragLock() {
        scrollView.setOnTouchListener { view, event ->
            val dragging = event.actionMasked != MotionEvent.ACTION_UP && event.actionMasked != MotionEvent.ACTION_CANCEL
            view.parent?.requestDisallowInterceptTouchEvent(dragging)
            false
        }
    }
}
