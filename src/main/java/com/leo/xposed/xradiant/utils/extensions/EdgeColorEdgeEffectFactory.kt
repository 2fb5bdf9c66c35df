/*
 * RecyclerView edge-effect factory that keeps the default overscroll effect for each direction but
 * sets its colour to transparent.
 */
package com.leo.xposed.xradiant.utils.extensions

import android.graphics.Color
import android.widget.EdgeEffect
import androidx.recyclerview.widget.RecyclerView

class EdgeColorEdgeEffectFactory : RecyclerView.EdgeEffectFactory() {
    override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
        return super.createEdgeEffect(view, direction).apply {
            color = Color.TRANSPARENT
        }
    }
}
