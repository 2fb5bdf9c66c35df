/*
 * Listens for window insets and applies them to a view. On each new insets value, it grows the
 * view's padding and margins on the edges chosen by paddingGravity and marginGravity. It then
 * returns insets whose system window part is reshaped by insetsGravity. resolveInsets turns a
 * gravity into four edge flags and passes them, with the insets, to a handler; for padding and
 * margins that handler gets a Rect, which is read back afterwards. Padding is captured at
 * construction and margins on first use, so every pass starts from those originals.
 */
package rikka.insets

import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import unnamed.GravityInsetsHandler
import unnamed.HelperRegistry
import unnamed.RectInsetsHandler
import unnamed.SystemInsetsHandler

class WindowInsetsHelper(
    private val view: View,
    private val paddingGravity: Int,
    private val marginGravity: Int,
    private val insetsGravity: Int
) : OnApplyWindowInsetsListener {

    // Resolves which edges the gravity selects (honouring layout direction for relative gravity) and hands them to the handler
    fun resolveInsets(inset: Insets, gravity: Int, handler: GravityInsetsHandler): Any? =
        with(gravity) {
            // Relative gravity carries the RELATIVE_LAYOUT_DIRECTION bit, and START and END then
            // map to left or right according to layout direction.
            val relative = (this and Gravity.RELATIVE_LAYOUT_DIRECTION) == Gravity.RELATIVE_LAYOUT_DIRECTION
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL

            val left: Boolean
            val right: Boolean

            // Example: START|TOP in an RTL view gives left false and right true, because masking
            // with END leaves END's bits incomplete while the START test matches.
            if (relative) {
                left =
                    if (!isRtl && (this and Gravity.START) == Gravity.START || (isRtl && (this and Gravity.END) == Gravity.END))
                        true
                    else
                        false

                right =
                    if (!isRtl && (this and Gravity.END) == Gravity.END || (isRtl && (this and Gravity.START) == Gravity.START))
                        true
                    else
                        false

            } else {
                left = (this and Gravity.LEFT) == Gravity.LEFT
                right = (this and Gravity.RIGHT) == Gravity.RIGHT
            }

            handler.handle(inset, left, (this and Gravity.TOP) == Gravity.TOP, right,
                (this and Gravity.BOTTOM) == Gravity.BOTTOM)
        }

    private var lastInsets: WindowInsetsCompat? = null

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // When the same insets are dispatched again, they are passed through without recomputing
        // anything or resetting the layout params.
        if (lastInsets == insets) {
            return insets
        }

        lastInsets = insets

        if (paddingGravity != Gravity.NO_GRAVITY) {
            // Starts from the padding captured at construction, so repeated passes replace the
            // inset rather than accumulate it.
            val padding = Rect(paddingLeft, paddingTop, paddingRight, paddingBottom)
            resolveInsets(insets.systemWindowInsets, paddingGravity, RectInsetsHandler(padding))
            view.setPadding(padding.left, padding.top, padding.right, padding.bottom)
        }

        if (marginGravity != Gravity.NO_GRAVITY) {
            // Margins are read once, on the first pass that needs them, so later passes start from
            // these and not from the values written below; without MarginLayoutParams they all
            // stay zero.
            if (!marginsInitialized) {
                leftMargin = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
                topMargin = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
                rightMargin = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
                bottomMargin = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin ?: 0
                marginStart = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.marginStart ?: 0
                marginEnd = (view.layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd ?: 0

                marginsInitialized = true
            }

            // The rect is in left/right terms as resolveInsets fills it: relative margins map
            // start and end to the sides the layout direction gives them.
            val isRtl = view.layoutDirection == View.LAYOUT_DIRECTION_RTL
            val margin = if ((marginGravity and Gravity.RELATIVE_LAYOUT_DIRECTION) == Gravity.RELATIVE_LAYOUT_DIRECTION) {
                if (isRtl) Rect(marginEnd, topMargin, marginStart, bottomMargin) else Rect(marginStart, topMargin, marginEnd, bottomMargin)
            } else {
                Rect(leftMargin, topMargin, rightMargin, bottomMargin)
            }
            resolveInsets(insets.systemWindowInsets, marginGravity, RectInsetsHandler(margin))

            (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = margin.top
                it.bottomMargin = margin.bottom

                // Relative gravity writes start and end back, mapping the rect's sides through the
                // layout direction just as when the rect was built.
                if ((marginGravity and Gravity.RELATIVE_LAYOUT_DIRECTION) == Gravity.RELATIVE_LAYOUT_DIRECTION) {
                    it.marginStart = if (isRtl) margin.right else margin.left
                    it.marginEnd = if (isRtl) margin.left else margin.right
                } else {
                    it.leftMargin = margin.left
                    it.rightMargin = margin.right
                }

                view.layoutParams = it
            }
        }

        // The handler's result is cast to Insets; with no insets gravity, the system window insets
        // pass on unchanged.
        val inset = if (insetsGravity != Gravity.NO_GRAVITY) {
            resolveInsets(insets.systemWindowInsets, insetsGravity, SystemInsetsHandler()
            ) as Insets
        } else {
            insets.systemWindowInsets
        }

        // The builder keeps every other inset type from the incoming value and replaces only the
        // system window insets.
        return WindowInsetsCompat.Builder(insets)
            .setSystemWindowInsets(inset)
            .build()
    }

    // margin
    private var marginsInitialized = false

    /**
     * These hold the original margins and are valid only once marginsInitialized has been set in
     * onApplyWindowInsets.
     */
    private var leftMargin: Int = 0
    private var topMargin: Int = 0
    private var rightMargin: Int = 0
    private var bottomMargin: Int = 0

    private var marginStart: Int = 0
    private var marginEnd: Int= 0

    // padding
    private val paddingLeft = view.paddingLeft
    /**
     * Padding is read from the view when the helper is constructed, so when padding gravity is
     * set, padding changes made elsewhere are overwritten on the next pass.
     */
    private val paddingTop = view.paddingTop
    private val paddingRight = view.paddingRight
    private val paddingBottom = view.paddingBottom

    companion object {
        @JvmField
        val COMPANION: HelperRegistry<View, WindowInsetsHelper> = HelperRegistry()
    }
}
