/*
 * Shows the rows of one database table in a bottom sheet. On an IO coroutine, each cursor row
 * becomes a map from column name to string, and numeric "time" values become formatted dates. The
 * finished list is posted to the main thread and given to DataAdapter, which prints each row as
 * JSON in a two-column grid. Long-pressing a cell copies its text, and destroying the sheet shows
 * the host's bottom navigation again.
 */
package com.leo.xposed.xradiant.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.absinthe.libraries.utils.base.BaseBottomSheetViewDialogFragment
import com.absinthe.libraries.utils.view.BottomSheetHeaderView
import com.leo.xposed.xradiant.ui.base.adapter.RecyclerAdapter
import com.leo.xposed.xradiant.databinding.LayoutDataBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import rikka.widget.borderview.BorderRecyclerView
import com.leo.xposed.xradiant.interfaces.INavContainer
import unnamed.AppDatabase
import unnamed.ItemLongClickListener
import unnamed.MainThread
import unnamed.RecyclerViewHelper
import unnamed.TimeUtils
import unnamed.dp
import unnamed.table

class DataFragment : BaseBottomSheetViewDialogFragment<DataFragment.DataView>() {

  override fun getHeaderView(): BottomSheetHeaderView = root.header

  override fun init() {
    maxPeekHeightPercentage = 0.8f
    // The copied text is what bindItem wrote into dataExplained, which is the row's JSON. If there
    // is no clipboard service, the copy is skipped but the toast still shows.
    root.dataAdapter.longClickListener = ItemLongClickListener { binding, _ ->
      val text = binding.dataExplained.text.toString()
      val clipboard = requireContext().getSystemService(ClipboardManager::class.java)
      clipboard?.setPrimaryClip(ClipData.newPlainText(null, text))
      Toast.makeText(requireContext(), "已复制", Toast.LENGTH_SHORT).show()
      true
    }
    // Falls back to "groupInfo" both when there are no arguments and when the "type" key is
    // absent.
    val tableName = arguments?.getString("type", "groupInfo") ?: "groupInfo"
    // The query and the cursor walk run off the main thread.
    lifecycleScope.launch(Dispatchers.IO) {
      // The list is filled completely on the IO thread before it is posted, so the adapter only
      // ever receives finished rows.
      val data = ArrayList<Map<String, String?>>()
      // use closes the cursor once the walk ends, even if reading throws.
      AppDatabase.getInstance().query(
        table(tableName, null, null, false)
      ).use {
        // An empty result skips the loop, so an empty list is submitted.
        if(it.moveToFirst()){
          do {
            val columnNames = it.columnNames
            val row = mutableMapOf<String, String?>().apply {
              columnNames.forEach { columnName ->
                val columnIndex = it.getColumnIndex(columnName)
                // A column name the cursor cannot resolve is stored as an empty string.
                val cell = if (columnIndex != -1) {
                  var value = it.getString(columnIndex)
                  // Columns holding timestamps are shown as readable dates
                  if (columnName.equals("time", true) && value != null) {
                    // Values that fail toLongOrNull, such as "abc" or "12.5", are kept unchanged;
                    // only whole numbers are formatted.
                    value.toLongOrNull()?.let { time ->
                      value = TimeUtils.format(time, "yyyy-MM-dd HH:mm:ss")
                    }
                  }
                  value
                } else ""
                put(columnName, cell)
              }
            }
            data.add(row)

          } while (it.moveToNext())
        }
      }
      // The list is posted back through MainThread before it reaches the adapter.
      MainThread.post {
        root.dataAdapter.submitList(data)
      }
    }
  }

  override fun initRootView(): DataView = DataView(requireContext())

  override fun onDestroy() {
    // The host activity must implement INavContainer, or this cast throws ClassCastException.
    super.onDestroy()
    (activity as INavContainer).showBottomNavigationView()
  }

  inner class DataView(context: Context) : LinearLayout(context) {
    /**
     * Created on first access, which happens when the recycler view below assigns it as its
     * adapter in init.
     */
    val dataAdapter: RecyclerAdapter<Any, LayoutDataBinding> by lazy { DataAdapter(context) }
    val header: BottomSheetHeaderView
    val recyclerView: BorderRecyclerView
    init {
      val padding = 16.dp

      header = BottomSheetHeaderView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        title.setText("数据查看")
      }

      recyclerView = BorderRecyclerView(context).apply {
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        setPadding(padding, padding, padding, padding)
        adapter = dataAdapter
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // Two cells per grid row, with each cell showing one table row.
        layoutManager = GridLayoutManager(context, 2)
        RecyclerViewHelper(this).apply {
          verticalScrollBar()
          extractActionBarInset()
        }
      }

      orientation = VERTICAL
      gravity = Gravity.CENTER_HORIZONTAL
      // HORIZONTAL_PADDING is 0, so this layout pads only the top and bottom; the side padding
      // comes from the recycler view.
      setPadding(HORIZONTAL_PADDING, padding, HORIZONTAL_PADDING, padding)
      addView(header)
      addView(recyclerView)

    }
  }

  companion object {
    private const val HORIZONTAL_PADDING = 0
  }

}
