package unnamed

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.text.Spanned
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DimenRes
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.RecyclerView
import com.leo.xposed.xradiant.utils.extensions.EdgeColorEdgeEffectFactory
import me.zhanghai.android.fastscroll.FastScrollerBuilder

object DimensionUtil {
    /** dp to px with the screen's density. */
    fun dp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density + 0.5f).toInt()

    /** The height a view takes in a stack: measured height plus vertical margins; 0 when gone. */
    fun heightWithMargin(view: View): Int {
        if (view.visibility == View.GONE) return 0
        val params = view.layoutParams as? ViewGroup.MarginLayoutParams
        return view.measuredHeight + (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0)
    }

    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }
}

val Int.dp: Int get() = DimensionUtil.dp(this)

/** HTML text (`<br/>`, `<font color=..>`, ...) as styled text; null gives empty text. */
fun String?.toSpanned(): Spanned = HtmlCompat.fromHtml(this.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)

object ThemeUtils {
    fun dimenPx(@DimenRes resId: Int, context: Context): Int = context.resources.getDimensionPixelSize(resId)

    /** The resource id a theme attribute points to (e.g. a drawable). */
    fun attrResId(@AttrRes attr: Int, context: Context): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return value.resourceId
    }

    @ColorInt
    fun attrColor(@AttrRes attr: Int, context: Context): Int {
        val array = context.obtainStyledAttributes(intArrayOf(attr))
        try {
            return array.getColor(0, 0)
        } finally {
            array.recycle()
        }
    }
}

object ThemeUtil {
    /**
     * theme_color setting value -> colour overlay style. The values the settings offer
     * (MATERIAL_DEFAULT, MATERIAL_BLUE) have none of their own: they take BaseActivity's fallback
     * overlay, ThemeOverlay.MaterialBlue.
     */
    val themeColors: Map<String, Int> = emptyMap()

    /** "BLACK" in night mode with the black dark theme setting on, else "DEFAULT". */
    fun currentTheme(context: Context): String {
        val night = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        return if (night && AppPreferences.prefs.getBoolean("black_dark_theme", false)) "BLACK" else "DEFAULT"
    }
}

/**
 * Common set-up of the app's lists.
 */
class RecyclerViewHelper(private val recyclerView: RecyclerView) {
    /** Keeps the overscroll effect but draws no edge glow. */
    fun setUp() {
        recyclerView.edgeEffectFactory = EdgeColorEdgeEffectFactory()
    }

    /** A draggable scroll bar thumb in place of the plain scroll bar. */
    fun verticalScrollBar() {
        FastScrollerBuilder(recyclerView).useMd2Style().build()
    }

    fun attach() = verticalScrollBar()

    /** Pads the list's end by the system bars' bottom inset, so its last rows can scroll clear of them. */
    fun extractActionBarInset() {
        val bottom = recyclerView.paddingBottom
        recyclerView.clipToPadding = false
        ViewCompat.setOnApplyWindowInsetsListener(recyclerView) { view, insets ->
            view.updatePadding(bottom = bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
    }
}
