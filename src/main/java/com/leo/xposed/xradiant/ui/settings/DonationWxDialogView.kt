/*
 * Lays out the donation bottom sheet in code as a vertical, horizontally centered column: a titled
 * header, a padded full-width image and a fixed 300 dp button.
 */
package com.leo.xposed.xradiant.ui.settings

import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import com.absinthe.libraries.utils.view.BottomSheetHeaderView
import com.google.android.material.button.MaterialButton
import com.leo.xposed.xradiant.R
import unnamed.dp

class DonationWxDialogView(context: Context) : LinearLayout(context) {
  /**
   * These views are property initializers, which run before the init block, so they already exist
   * when init adds them; LayoutParams here resolves to LinearLayout.LayoutParams.
   */
  val header: BottomSheetHeaderView = BottomSheetHeaderView(context).apply {
    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    title.text = context.getString(R.string.donation)
  }

  val donationImage: AppCompatImageView = AppCompatImageView(context).let {
    val margin = 16.dp
    it.setPadding(margin, margin, margin, margin)
    it.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
    it.setImageResource(R.drawable.img_donation_wx)
    it
  }

  val openButton: MaterialButton = MaterialButton(context).apply {
    layoutParams = LayoutParams(300.dp, LayoutParams.WRAP_CONTENT)
    text = context.getString(R.string.open_wechat_and_scan)
  }

  init {
    orientation = VERTICAL
    gravity = Gravity.CENTER_HORIZONTAL
    val margin = 16.dp
    // Padding goes only on the top and bottom, so the header and image still span the full width.
    setPadding(0, margin, 0, margin)

    addView(header)
    addView(donationImage)
    addView(openButton)
  }
}
