package com.leo.xposed.xradiant.ui.settings

import com.absinthe.libraries.utils.base.BaseBottomSheetViewDialogFragment
import com.leo.xposed.xradiant.util.openWX
import com.leo.xposed.xradiant.util.saveDonationImage

class DonationWXDialogFragment : BaseBottomSheetViewDialogFragment<DonationWxDialogView>() {
  override fun c() {
    l!!.openButton.setOnClickListener {
      openWX()
    }
    // Returning true consumes the long press so no click follows.
    l!!.donationImage.setOnLongClickListener {
      saveDonationImage()
      true
    }
  }

  override fun b() = l!!.header

  override fun d() = DonationWxDialogView(requireContext())
}
