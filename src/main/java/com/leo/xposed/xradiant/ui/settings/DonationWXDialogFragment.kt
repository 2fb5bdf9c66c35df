/*
 * Shows the sheet built by DonationWxDialogView and wires its controls: tapping the button calls
 * openWX, and a long press on the image calls saveDonationImage.
 */
package com.leo.xposed.xradiant.ui.settings

import com.absinthe.libraries.utils.base.BaseBottomSheetViewDialogFragment
import com.leo.xposed.xradiant.util.openWX
import com.leo.xposed.xradiant.util.saveDonationImage

class DonationWXDialogFragment : BaseBottomSheetViewDialogFragment<DonationWxDialogView>() {
  override fun init() {
    root.openButton.setOnClickListener {
      openWX()
    }
    root.donationImage.setOnLongClickListener {
      saveDonationImage()
      // Returning true consumes the long press.
      true
    }
  }

  override fun getHeaderView() = root.header

  override fun initRootView() = DonationWxDialogView(requireContext())
}
