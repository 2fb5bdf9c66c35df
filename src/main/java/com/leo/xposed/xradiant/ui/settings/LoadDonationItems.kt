/*
 * Turns every stored donation into one list row per donor per day, newest day first. Records are
 * bucketed by local date in the device's time zone, then split by name within each day, and each
 * bucket's amounts are summed. A 100-pixel avatar bitmap is drawn from the first usable character
 * of the label.
 */
package com.leo.xposed.xradiant.ui.settings

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import com.leo.xposed.xradiant.util.fromHtml
import java.math.BigDecimal
import java.time.LocalDate
import java.time.ZoneId
import unnamed.AppDatabase

/** Loads donation records and converts them to [ListItemDto]. */
suspend fun loadDonationItems(
    context: Context,
    fragment: AboutPreferenceFragment,
    dialog: ListDialog
): List<ListItemDto> {
  val donations = AppDatabase.getInstance().donateDao.getAll()

  val items: MutableList<ListItemDto> = mutableListOf()
  // Records without a date fall into LocalDate.MIN, which the descending sort puts last and which
  // prints as -999999999-01-01.
  val donationsGroupedByDate = donations.groupBy { donation ->
    donation.dateTime
        ?.atZone(ZoneId.systemDefault())
        ?.toLocalDate() ?: LocalDate.MIN
  }

  val sortedData = donationsGroupedByDate.toSortedMap(Comparator<LocalDate> { a, b -> b.compareTo(a) })

  sortedData.forEach { entry ->
    val donationEntities = entry.value
    val donationsGroupedByName = donationEntities.groupBy { it.name }

    donationsGroupedByName.forEach { donorEntry ->
      val donorName = donorEntry.key
      val donor = donorEntry.value.firstOrNull()
      val label = if (donorName.isEmpty()) dialog.getString(R.string.boss) else donorName
      val id = donor?.id?.toString() ?: ""
      // BigDecimal addition keeps the larger scale: 5.00 plus 10.5 gives 15.50.
      val amount = donorEntry.value.fold(BigDecimal.ZERO) { acc, cur -> acc + cur.amount }
      val sumText = fromHtml(
              "$amount ${context.getString(R.string.rmb)}"
      )

      val ctx = fragment.requireContext()
      // Inside the brackets, * and . are literal, so only these punctuation marks are removed: a
      // label A.B becomes AB and then A, and a label made only of these marks leaves the circle
      // empty.
      var pureAvatarText = "[*.·，。,]".toRegex().replace(label, "")
      if (pureAvatarText.isNotEmpty()) {
        pureAvatarText = pureAvatarText.take(1)
      }

      val bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
      val canvas = Canvas(bitmap)
      val textPaint = Paint().apply {
        color = ctx.getColor(R.color.primary_text_material)
        textSize = 60F
        textAlign = Paint.Align.CENTER
        isAntiAlias = true
      }
      val bounds = Rect()
      textPaint.getTextBounds(pureAvatarText, 0, pureAvatarText.length, bounds)
      // Because ascent is negative, subtracting half of descent plus ascent moves the baseline
      // down so the glyphs sit centered: with ascent -56 and descent 15 the baseline is 50 + 20.5
      // = 70.5.
      canvas.drawText(
              pureAvatarText,
              canvas.width / 2f,
              canvas.height / 2f - (textPaint.descent() + textPaint.ascent()) / 2,
              textPaint
      )

      val strokePaint = Paint().apply {
        color = ctx.getColor(R.color.primary_text_material)
        style = Paint.Style.STROKE
        strokeWidth = 2F
        isAntiAlias = true
      }
      canvas.drawCircle(canvas.width / 2f, canvas.height / 2f, bitmap.width / 2f, strokePaint)

      val timeString = fromHtml(
              "${entry.key}  ${donor?.type ?: ""}"
      )

      items.add(ListItemDto(id, label, sumText, bitmap, timeString))
    }
  }

  return items
}
