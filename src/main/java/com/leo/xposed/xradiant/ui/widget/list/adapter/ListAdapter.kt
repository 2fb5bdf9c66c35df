/*
 * Binds ListItemDto values to ListItemView rows in a BaseQuickAdapter list. Rows are built in code
 * under a themed context, and each bind loads the icon asynchronously with a circular crop, sets
 * the name, and shows or hides the check box and the four optional text lines. Because rows are
 * recycled, every bind sets each optional line again.
 */
package com.leo.xposed.xradiant.ui.widget.list.adapter

import android.view.ContextThemeWrapper
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import coil3.SingletonImageLoader
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.transformations
import coil3.target.ImageViewTarget
import coil3.transform.CircleCropTransformation
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.ui.widget.list.ListItemView
import unnamed.DimensionUtil

/**
 * isChoice is fixed per adapter: true shows each item's switchState in the check box, false hides
 * the check box on every row. The layout id 0 is never inflated, because onCreateDefViewHolder
 * builds rows in code.
 */
class ListAdapter @JvmOverloads constructor(val isChoice: Boolean = false) :
    BaseQuickAdapter<ListItemDto, BaseViewHolder>(0) {

    init {
        addChildClickViewIds(android.R.id.toggle)
    }

    override fun convert(holder: BaseViewHolder, item: ListItemDto) {
        // The cast holds because onCreateDefViewHolder only creates ListItemView rows.
        val container = (holder.itemView as ListItemView).container
        val icon = container.icon
        // url is Any?, so non-string data goes to the loader unchanged; only String values are
        // rewritten.
        var url: Any? = item.url
        // Plain http image addresses are loaded over https
        if (url is String && url.startsWith("http:")) {
            url = url.replace("http:", "https:")
        }
        val imageLoader = SingletonImageLoader.get(icon.context)
        val requestBuilder = ImageRequest.Builder(icon.context)
        requestBuilder.data(url)
        requestBuilder.target(ImageViewTarget(icon))
        requestBuilder.crossfade(200)
        val transformations = arrayOf(CircleCropTransformation()).toList()
        // The applied transformations become part of the memory cache key
        requestBuilder.transformations(transformations)
        requestBuilder.memoryCachePolicy(CachePolicy.ENABLED)
        // enqueue returns at once; the image reaches the icon later through the target, fading in
        // over 200 ms.
        imageLoader.enqueue(requestBuilder.build())
        container.name.text = item.name
        if (isChoice) {
            container.switch.isChecked = item.switchState
        } else {
            // No show branch is needed since isChoice never changes, so a reused row's check box
            // stays hidden.
            DimensionUtil.hide(container.switch)
        }
        setInfo(container.description, item.description)
        setInfo(container.info, item.info)
        setInfo(container.info1, item.info1)
        setInfo(container.info2, item.info2)
    }

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // ListMaterialCard wraps the context so theme lookups in ListItemView resolve against that
        // style; MATCH_PARENT makes each row span the list width.
        return createBaseViewHolder(ListItemView(ContextThemeWrapper(context, R.style.ListMaterialCard)).also {
            it.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        })
    }

    /**
     * Null or empty hides the line; otherwise it is shown and filled. Showing again matters
     * because a recycled row may have hidden this line for an earlier item; for example, "" hides
     * it and "v1" shows it.
     */
    fun setInfo(info: AppCompatTextView, value: CharSequence?) {
        if (value != null && value.isNotEmpty()) {
            DimensionUtil.show(info)
            info.text = value
        } else {
            DimensionUtil.hide(info)
        }
    }
}
