/*
 * Shows ListItemDto rows in a searchable dialog where rows are read only, selectable, or
 * selectable with a typed value, depending on choice. The caller sets choice, title, callbacks and
 * dataProvider, then calls show. onCreateView builds ListDialogView and wires the menus and
 * buttons. onFragmentCreated sets up the adapter and starts initData, which loads, merges and
 * sorts rows into list and then swaps the loading animation for the content. Toggles, select-all
 * and template import change switchState on row objects shared by list and the adapter, and keep
 * selectedCount and the select-all title in step. OK or the neutral button passes the selected ids
 * to the matching callback and then dismisses.
 */
package com.leo.xposed.xradiant.ui.widget.list

import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Checkable
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.absinthe.libraries.utils.view.HeightAnimatableViewFlipper
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.material.button.MaterialButton
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.RuntimeInfo
import com.leo.xposed.xradiant.data.entities.User
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.base.BaseDialogFragment
import com.leo.xposed.xradiant.ui.widget.EmptyListView
import com.leo.xposed.xradiant.ui.widget.dialog.WaitDialog
import com.leo.xposed.xradiant.ui.widget.list.adapter.ListAdapter
import com.leo.xposed.xradiant.ui.widget.list.adapter.ListDiff
import java.io.File
import rikka.widget.borderview.BorderRecyclerView
import unnamed.AlertDialogBuilder
import unnamed.AppContext
import unnamed.AppDatabase
import unnamed.DialogUtils
import unnamed.DimensionUtil
import unnamed.RecyclerViewHelper
import unnamed.ThemeUtils
import unnamed.ToastUtils
import unnamed.ValueConverter
import unnamed.getRuntimeInfo
import unnamed.runOnMain

/**
 * Dialog fragment that also listens to the toolbar search field. Its state lives in mutable
 * properties that the caller sets before show, because the adapter and views are built lazily from
 * them.
 */
open class ListDialog : BaseDialogFragment(0), SearchView.OnQueryTextListener {

    // 0: 只读, 1: 单选, 2: 多选（可全选）, 3: 选择并输入数值
    var choice: Int = 0

    /**
     * Created on first use with choice != 0, which tells ListAdapter whether rows can be selected.
     */
    private val adapter by lazy { createAdapter() }

    /**
     * Handle of the running load, kept so that a new load or a dismissal can cancel it.
     */
    private var initJob: CoroutineRunner? = null

    /**
     * The full merged row set. Search, user filters and setDiffNewData only change what the
     * adapter shows. OK, template saving and template import read this list, so rows hidden by a
     * filter still count.
     */
    internal var list: MutableList<ListItemDto> = mutableListOf()

    /**
     * Needs requireContext, so it must first be touched only after the fragment is attached.
     */
    private val dialogView by lazy { createDialogView() }

    /**
     * Shown while handleOk runs and closed in its onFinally block.
     */
    private val waitDialog by lazy { createWaitDialog() }

    var title: String = ""

    /**
     * Called inside initData. Rows it returns with the same id are merged there into one row.
     */
    var dataProvider: suspend () -> List<ListItemDto> = { listOf() }

    /**
     * Gets the same selection strings as okCallBack, but when the neutral button is pressed.
     */
    var neutralButtonCallback: (suspend (List<String>) -> Unit)? = null

    /**
     * Each triple holds a title, whether the item is checkable, and an action that gets the full
     * list and the new checked state. The menu item id is the title's hashCode.
     */
    var menuList: List<Triple<String, Boolean, (List<ListItemDto>, Boolean) -> Unit>> = mutableListOf()

    private var neutralButtonTitle: String? = null

   var okCallBack: (suspend (List<String>) -> Unit)? = null

   internal var menu: Menu? = null

   /**
    * Number of selected rows, shown in the select-all title through R.string.select_all. It is set
    * from list in initData and adjusted by each toggle, select-all and import.
    */
   internal var selectedCount = 0

   internal var selectAll: MenuItem? = null

   /**
    * Row stored under the key selected_template. Its data holds comma-joined ids, or id|value
    * pairs in mode 3.
    */
   internal var templateInfo: RuntimeInfo? = null

   /**
    * Puts selected rows first by default. It is applied on load and to every search result.
    */
   var sortComparator: Comparator<ListItemDto> = compareByDescending { it.switchState }

   /**
    * Split into lines. The first line is the prompt and the hint. An optional second line is an
    * integer InputType; if it is missing or not a number, TYPE_CLASS_NUMBER is used.
    */
   var inputTitle = "请输入数值"
   
   /**
    * When non-empty, adds a user filter submenu. A user whose userId is "0" stands for all rows.
    */
   var userList: List<User>? = null

    var itemLongClickListener: ((ListItemDto) -> Unit)? = null

    /**
     * Replaces the full list and shows all of it, which drops any active search or user filter.
     */
    fun updateData(data: MutableList<ListItemDto>) {
        list.clear()
        list.addAll(data)
        adapter.setDiffNewData(list)
    }

    /**
     * Nothing happens when the item is not shown. The index comes from the adapter's current data,
     * which a search or user filter may have narrowed.
     */
    fun updateData(item: ListItemDto) {
        val position = adapter.getItemPosition(item)
        if (position >= 0) {
            adapter.setData(position, item)
        }
    }

    private fun createAdapter(): ListAdapter {
        return ListAdapter(choice != 0)
    }

    private fun createDialogView() = ListDialogView(requireContext())

    private fun createWaitDialog() = WaitDialog(requireContext())

    private fun addTemplate() {
        val saveTemplate = {
            val templateInfo = templateInfo
            templateInfo?.run {
                // Example: selected rows a (value 5) and b (value 7) give "a|5,b|7" in mode 3 and
                // "a,b" in the other modes.
                data = list.filter { it.switchState }
                    .joinToString(",") {
                        if (choice == 3) {
                            "${it.id}|${it.value}"
                        } else {
                            it.id
                        }
                    }
                // Runs on the thread that calls saveTemplate: either directly from the menu click
                // or from the overwrite prompt's OK.
                AppDatabase.getInstance().runtimeInfoDao.insert(this)
                ToastUtils.show(this@ListDialog, "保存成功")
            }
        }
        // An empty template is written at once. An existing one is overwritten only when the prompt
        // is confirmed.
        if (templateInfo?.data.isNullOrEmpty()) {
            saveTemplate()
        } else {
            AlertDialogBuilder(requireActivity()).apply {
                setMessage("模板已存在，是否将其覆盖为当前选择的？")
                setPositiveButton(android.R.string.ok) { _, _ -> saveTemplate() }
                addCancelButton()
            }.show()
        }
    }

    /**
     * Handles the fixed items from R.menu.list_menu and returns false for any id it does not know.
     */
    private fun onToolbarMenuItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_select_all -> {
                updateAllItems(true)
                true
            }

            R.id.menu_unselect_all -> {
                updateAllItems(false)
                true
            }

            R.id.menu_add_template -> {
                addTemplate()
                true
            }

            R.id.menu_import_template -> {
                // Each template entry is split on "|". The first part is matched against ids in
                // list, and the second part, if any, becomes the value (null when absent). Ids
                // that are no longer in list are skipped.
                templateInfo?.data?.let { templateData ->
                    val splitList = ValueConverter.splitLines(templateData, true)
                    for (template in splitList) {
                        val info = template.split("|")
                        val selectItem = list.firstOrNull { it.id == info.getOrNull(0) }

                        if (selectItem != null) {
                            // An item that is already selected is not counted again.
                            val wasSelected = selectItem.switchState
                            selectItem.switchState = true
                            selectItem.value = info.getOrNull(1)
                            adapter.notifyItemChanged(adapter.getItemPosition(selectItem))
                            // In single-choice mode the first matching entry ends the import at
                            // once, so the import selects only one row.
                            if (choice == 1) return true
                            if (!wasSelected) selectedCount++
                        }
                    }
                }
                selectAll?.setTitle(getString(R.string.select_all, selectedCount))
                ToastUtils.show(this@ListDialog, "导入完成")
                true
            }

            else -> false
        }
    }

    private fun onOkClicked(v: View) {
        handleOk(okCallBack)
    }

    private fun onNeutralClicked(v: View) {
        handleOk(neutralButtonCallback)
    }

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    /**
     * Flips one row and copies the new state onto the clicked view, either a Checkable or a
     * ListItemView's switch, so the row looks right without a rebind.
     */
    private fun toggleItemState(item: ListItemDto, v: View) {
        val switchState = item.switchState
        val isNewSwitchState = !switchState
        when (v) {
            is Checkable -> v.isChecked = isNewSwitchState

            is ListItemView -> v.container.switch.isChecked = isNewSwitchState
        }
        // Single choice: selecting a row first clears every other selected row in list.
        // Deselecting a row touches nothing else.
        if (choice == 1) {
            if (!switchState) {
                for (selectItem in list.filter { it.switchState }) {
                    selectItem.switchState = false
                    adapter.notifyItemChanged(adapter.getItemPosition(selectItem))
                }
            }
        }
        item.switchState = isNewSwitchState
        // Example: with selectedCount 3, switching on an unselected row makes the title show 4.
        // The count only moves while the select-all item exists.
        selectAll?.let { menuItem ->
            selectedCount = if (!switchState) {
                selectedCount + 1
            } else {
                selectedCount - 1
            }
            menuItem.title = getString(R.string.select_all, selectedCount)
        }
    }

    private fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        showConfirmationDialog(position, view)
    }

    private fun onToggleClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        // Only the child view with id android.R.id.toggle counts, so clicks on other child views
        // are ignored.
        if (view.id == android.R.id.toggle) {
            showConfirmationDialog(position, view)
        }
    }

    /**
     * In mode 3 a long press opens the value editor even for a selected item and consumes the press.
     * Otherwise it returns false without a listener so the press is not consumed.
     */
    private fun onItemLongClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int): Boolean {
        if (choice == 3) {
            showConfirmationDialog(position, view, true)
        }
        val listener = itemLongClickListener ?: return choice == 3
        listener(this.adapter.getItem(position))
        return true
    }

    /**
     * Shows the wait dialog, then builds the selected strings from list inside the execute block
     * and hands them to the callback. The onError block shows the exception message, and the
     * onFinally block closes both dialogs.
     */
    fun handleOk(callback: (suspend (List<String>) -> Unit)?) {
        waitDialog.show()
        execute {
            callback ?: return@execute
            val data = list.filter { it.switchState }
                .map {
                    // Example: a selected row with id a and value 10 becomes "a|10" in mode 3 and
                    // "a" in the other modes.
                    if (choice == 3) {
                        "${it.id}|${it.value}"
                    } else {
                        it.id
                    }
                }
            callback.invoke(data)
        }.onError {
            ToastUtils.show(this@ListDialog, "出现异常：${it.message}")
        }.onFinally {
            waitDialog.dismiss()
            dismiss()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // menu must be assigned before bindEvent, because bindEvent looks up the select-all item
        // in it.
        menu = dialogView.toolbar.menu
        bindEvent()

        for (entry in menuList) {
            // Added with order 0, using the title's hashCode as the item id.
            menu?.add(Menu.NONE, entry.first.hashCode(), 0, entry.first)
                ?.apply {
                    isCheckable = entry.second
                    isChecked = false
                    setOnMenuItemClickListener {
                        // The checked state is flipped by hand, then passed to the entry's action
                        // together with the full list.
                        it.isChecked = !it.isChecked
                        entry.third(list, it.isChecked)
                        true
                    }
                }
        }
        val view = dialogView
        // Mode 0 hides the template group, the select group and the OK button, and gives cancel
        // the OK text so the one button reads as a confirm. Mode 2 keeps the select group. All
        // other modes hide it.
        when (choice) {
            0 -> {
                menu?.setGroupVisible(R.id.group_template, false)
                DimensionUtil.hide(view.contentView.buttonView.okButton)
                view.contentView.buttonView.cancelButton.setText(view.contentView.buttonView.okButton.text)
                menu?.setGroupVisible(R.id.group_select, false)
            }

            2 -> {}

            else -> {
                menu?.setGroupVisible(R.id.group_select, false)
            }
        }
        // 用户列表菜单
        userList?.let {
            if (it.isNotEmpty()) {
                // The submenu item gets the id Menu.NONE, which is 0, so findItem(0) here and in
                // initData refers to it. It stays hidden until initData finds a row with a user.
                val menuUserGroup = menu?.addSubMenu(R.id.menu_group_user, Menu.NONE, Menu.NONE, "过滤用户")
                    ?: return view
                menuUserGroup.setHeaderTitle("过滤用户")
                for (user in it) {
                    val userId = user.userId
                    val title = user.nickName?.takeIf { it.isNotBlank() } ?: user.account
                    menuUserGroup.add(R.id.menu_group_user, userId.hashCode(), Menu.NONE, title)
                        .apply {
                            isCheckable = true
                            // The user with id "0" starts checked, which matches the unfiltered
                            // list shown after loading.
                            isChecked = userId == "0"
                            setOnMenuItemClickListener {
                                // Checking is exclusive because of setGroupCheckable below, so
                                // checking this user unchecks the one checked before.
                                it.isChecked = true
                                // Matches whole ids of the comma-joined userId string that initData
                                // builds for each merged item.
                                setDiffNewData(list.filter { item -> userId == "0" || item.userId?.split(",")?.contains(userId) ?: false })
                                true
                            }
                        }
                }
                menuUserGroup.setGroupCheckable(R.id.menu_group_user, true, true)
                menu?.findItem(0)?.isVisible = false
            }
        }
        return view
    }

    fun bindEvent() {
        // If menu is null, selectAll stays null and the select-all count is never updated.
        selectAll = menu?.findItem(R.id.menu_select_all)

        dialogView.toolbar.setOnMenuItemClickListener {
            onToolbarMenuItemSelected(it)
        }

        dialogView.run {
            contentView.recyclerView.adapter = adapter
            contentView.buttonView.run {
                cancelButton.setOnClickListener(::onCancelClicked)
                okButton.setOnClickListener(::onOkClicked)
                // The neutral button is shown only when setNeutralButton gave a non-empty title.
                // Otherwise it is hidden, even though it has default text.
                if (!neutralButtonTitle.isNullOrEmpty()) {
                    neutralButton.text = neutralButtonTitle
                    DimensionUtil.show(neutralButton)
                    neutralButton.setOnClickListener(::onNeutralClicked)
                } else {
                    DimensionUtil.hide(neutralButton)
                }
            }
            searchView.setOnQueryTextListener(this@ListDialog)
            toolbar.setTitle(title)
        }
    }

    private fun initData() {
        // Cancels an earlier load so it does not keep running next to the new one.
        initJob?.cancel()
        initJob = execute {
            // 有条目带授权用户时显示用户过滤菜单
            var hasUser = false
            val listData = dataProvider()
                .groupBy { it.id }.map {
                    val dto = it.value.first().copy()
                    val userIds = it.value.mapNotNull { item -> item.userId }.toSet()
                    if (userIds.isNotEmpty()) {
                        hasUser = true
                        dto.userId = userIds.joinToString(",")
                    }
                    dto
                }
            // Appends to list without clearing it first.
            list.addAll(listData.sortedWith(sortComparator))
            selectedCount = list.count { it.switchState }
            // Falls back to a new, empty RuntimeInfo, so saving a template always has a row to
            // fill.
            templateInfo =
                getRuntimeInfo("selected_template") ?: RuntimeInfo("selected_template")
            runOnMain {
                // The dialog may have been dismissed during the load. Views and getString would
                // then lack an attached context.
                if (!isAdded || context == null) return@runOnMain
                if (hasUser) {
                    menu?.findItem(0)?.isVisible = true
                }
                adapter.setList(list)
                selectAll?.title = getString(R.string.select_all, selectedCount)
                dialogView.showContent()
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Stops a load that is still running so it does not outlive the dialog.
        initJob?.cancel()
    }

    override fun onFragmentCreated() {
        adapter.run {
            setEmptyView(EmptyListView(requireContext()))
            setDiffCallback(ListDiff())
            // Click and child-click listeners exist only in selectable modes. The long-press
            // listener below is set in every mode, so mode 0 still reaches itemLongClickListener.
            if (choice != 0) {
                setOnItemClickListener { adapter, view, position ->
                    onItemClick(adapter, view, position)
                }
                setOnItemChildClickListener { adapter, view, position ->
                    onToggleClick(adapter, view, position)
                }
            }
            setOnItemLongClickListener { adapter, view, position ->
                onItemLongClick(adapter, view, position)
            }
        }
        // Loading starts last, after the adapter has its empty view and diff callback.
        initData()
    }

    /**
     * Filters the full list, not the rows a user filter left. The name is matched ignoring case,
     * the description with case. An empty query matches any row with a non-null name or
     * description. The result is re-sorted with sortComparator and diffed into the adapter.
     */
    override fun onQueryTextChange(newText: String): Boolean {
        execute {
            val filtered = list.asSequence().filter {
                it.name?.contains(newText, true) == true || it.description?.contains(newText) == true
            }.sortedWith(sortComparator).toMutableList()
            runOnMain { adapter.setDiffNewData(filtered) }
        }
        return false
    }

    override fun onQueryTextSubmit(query: String?): Boolean {
        return false
    }

    override fun onStart() {
        super.onStart()
        dialog?.apply {
            // Runs in onStart, once the dialog's window exists.
            DialogUtils.fitWidth(this)
        }
    }

    fun setDiffNewData(data: List<ListItemDto>) {
        // Copies into a new mutable list, so the adapter does not hold the caller's list or list
        // itself.
        adapter.setDiffNewData(data.toMutableList())
    }

    /** Shows the dialog with the rows that [provider] loads. */
    fun show(manager: FragmentManager, provider: suspend () -> List<ListItemDto>) {
        dataProvider = provider
        show(manager, null)
    }

    /**
     * Must be called before the view is created, because bindEvent reads the title only once.
     */
    fun setNeutralButton(title: String, callback: (suspend (List<String>) -> Unit)? = null) {
        neutralButtonTitle = title
        neutralButtonCallback = callback
    }

    private fun showConfirmationDialog(position: Int, view: View, isLongClick: Boolean = false) {
        val item = adapter.getItem(position)
        // In mode 3, an unselected row or any long-pressed row first asks for a value. Every other
        // case toggles the row directly.
        if (choice == 3 && (!item.switchState || isLongClick)) {
            val split = ValueConverter.splitLines(inputTitle, true)
            val title = split[0]
            val type = split.getOrNull(1)?.toIntOrNull() ?: InputType.TYPE_CLASS_NUMBER
            val editText = EditText(requireContext()).apply {
                val margin = DimensionUtil.dp(16)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    marginStart = margin
                    marginEnd = margin
                }
                inputType = type
                setText(item.value)
                hint = title
            }
            val inputLayout = LinearLayout(requireContext()).apply {
                orientation = LinearLayout.VERTICAL
                addView(editText)
            }

            AlertDialogBuilder(requireContext()).apply {
                setView(inputLayout)
                setMessage(title)
                setPositiveButton(android.R.string.ok) { _, _ ->
                    // The typed value is stored on OK only; cancel leaves the item as it was.
                    item.value = editText.text.toString()
                    // A long press on a selected row only edits its value. A tap, or a long press
                    // on an unselected row, also switches the row on.
                    if (!item.switchState || !isLongClick) {
                        toggleItemState(item, view)
                    }
                }
                addCancelButton()
            }.show()
                .apply {
                    // Asks the window to show the keyboard as soon as the prompt appears. The
                    // showSoftInput call below asks again for the focused field.
                    window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
                }
            editText.requestFocus()
            val imm = (AppContext.get()
                .getSystemService(Context.INPUT_METHOD_SERVICE)) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        } else {
            toggleItemState(item, view)
        }
    }

    /**
     * Works on the rows the adapter shows, so an active search or user filter limits it. With
     * true, only unselected rows are switched on. With false, every shown row is inverted.
     * Example: two selected rows and one unselected row with count 2 end with count 1 after false.
     */
    private fun updateAllItems(selectAll: Boolean = false) {
        adapter.data.forEach { selectItem ->

            if (selectAll && selectItem.switchState) return@forEach
            selectItem.switchState = (if (selectAll) true else !selectItem.switchState)
            adapter.notifyItemChanged(adapter.getItemPosition(selectItem))
            selectedCount += if (selectItem.switchState) 1 else -1
        }
        this.selectAll?.title = getString(R.string.select_all, selectedCount)
    }

    /**
     * Toolbar above a flipper that starts on the loading animation and switches to contentView
     * when showContent is called.
     */
    class ListDialogView(context: Context) : LinearLayout(context) {

        val searchView = SearchView(context).apply {
            queryHint = context.getText(R.string.search_hint)
            // Clears the search plate background so the field blends into the toolbar.
            findViewById<View>(androidx.appcompat.R.id.search_plate)!!.setBackgroundColor(Color.TRANSPARENT)
            findViewById<View>(androidx.appcompat.R.id.search_edit_frame)!!.layoutDirection = View.LAYOUT_DIRECTION_INHERIT
        }

        val toolbar: Toolbar = Toolbar(context).apply {
            id = generateViewId()
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            inflateMenu(R.menu.list_menu)
            menu.findItem(R.id.menu_search)?.run {
                actionView = searchView
                // Both methods return true, so the search action view is allowed to expand and to
                // collapse.
                setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                        return true
                    }

                    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                        return true
                    }
                })
            }
        }

        val viewFlipper: HeightAnimatableViewFlipper = HeightAnimatableViewFlipper(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            setInAnimation(context, R.anim.anim_fade_in)
            setOutAnimation(context, R.anim.anim_fade_out)
        }

        val loadingAnim = LottieAnimationView(context).apply {
            val size = ThemeUtils.dimenPx(R.dimen.lottie_anim_size, context)
            layoutParams = FrameLayout.LayoutParams(size, size).apply {
                gravity = Gravity.CENTER
            }
            imageAssetsFolder = File.separator
            repeatCount = ValueAnimator.INFINITE
            setAnimation("anim/gray-down-arrow.json.zip")
            enableMergePathsForKitKatAndAbove(true)
        }

        val contentView = ListContentView(context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
        }

        init {
            orientation = VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            addView(toolbar)
            addView(viewFlipper)
            viewFlipper.run {
                addView(loadingAnim)
                addView(contentView)
            }
        }

        /**
         * Example: a screen 2000 px tall caps the dialog at 1600 px. onMeasure passes this as
         * AT_MOST, so shorter content stays short.
         */
        private val maxHeight = (resources.displayMetrics.heightPixels * 0.8).toInt()

        public override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            loadingAnim.playAnimation()
        }

        public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST)
            super.onMeasure(widthMeasureSpec, newHeightMeasureSpec)
        }

        fun showContent() {
            // Switches only when the content is not already the displayed child.
            if (viewFlipper.displayedChildView != contentView) {
                viewFlipper.show(contentView)
                viewFlipper.invalidate()
            }
        }
    }

    class ListContentView(context: Context) : LinearLayout(context) {

        /**
         * A height of 0 with weight 1 lets the list take the space left after the buttons, so the
         * buttons stay visible under the height cap.
         */
        val recyclerView = BorderRecyclerView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                0,
                1f
            )
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
            layoutManager = LinearLayoutManager(context)
            val borderView = RecyclerViewHelper(this)
            borderView.setUp()
            borderView.attach()
        }

        val buttonView = ListDialogButtonView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
            orientation = HORIZONTAL
            setPadding(
                context.resources.getDimensionPixelSize(R.dimen.text_margin),
                context.resources.getDimensionPixelSize(R.dimen.main_card_padding),
                context.resources.getDimensionPixelSize(R.dimen.text_margin),
                context.resources.getDimensionPixelSize(R.dimen.main_card_padding),
            )
        }

        init {
            orientation = VERTICAL
            addView(recyclerView)
            addView(buttonView)
        }
    }

    /**
     * A row of three equal-width buttons, laid out neutral, cancel, OK from start to end. Each
     * button adds itself to this row inside its apply block, so the declaration order sets the
     * layout order.
     */
    class ListDialogButtonView(context: Context) : LinearLayout(context) {

        val neutralButton: MaterialButton = MaterialButton(
            context, null,
            android.R.attr.buttonBarButtonStyle
        ).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f
            )
            // Default text only; bindEvent either replaces it or hides the button.
            text = context.getString(R.string.force_execute)
            addView(this)
        }

        val cancelButton: MaterialButton = MaterialButton(
            context, null,
            android.R.attr.buttonBarButtonStyle
        ).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f
            )
            text = context.getText(android.R.string.cancel)
            addView(this)
        }

        val okButton: MaterialButton = MaterialButton(
            context, null,
            android.R.attr.buttonBarButtonStyle
        ).apply {
            layoutParams = LayoutParams(
                0,
                LayoutParams.WRAP_CONTENT,
                1f
            )
            text = context.getText(android.R.string.ok)
            addView(this)
        }
    }
}
