/*
 * Shows energy totals per period from the statistics table and a per-friend breakdown dialog. On
 * bind, onBindViewHolder tints the card, caches nine TextViews and calls loadData. loadData reads
 * every record off the main thread, splits them into this year, this month and today, and writes
 * sums through setText on the main thread. A tap, allowed at most once per five seconds, reruns
 * loadData in dialog mode, whose rows come from getData and buildFriendItem. The view fields are
 * assigned only during binding, so loadData must not run before the first bind.
 */
package com.leo.xposed.xradiant.ui.widget.prefs

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.data.dto.ListItemDto
import com.leo.xposed.xradiant.data.entities.Friend
import com.leo.xposed.xradiant.data.entities.Statistics
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.widget.list.ListDialog
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import unnamed.AppDatabase
import unnamed.isSameDay
import unnamed.runOnMain
import unnamed.toCalendar
import unnamed.toSpanned
import unnamed.toast

class PreferenceHeaderStatistics(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {
    /**
     * Each view field is filled in onBindViewHolder, so reading one before the first bind throws
     * UninitializedPropertyAccessException.
     */
    lateinit var yearCollect: TextView
    lateinit var yearHelp: TextView
    lateinit var yearPouring: TextView
    lateinit var monthCollect: TextView
    lateinit var monthHelp: TextView
    lateinit var monthPouring: TextView
    lateinit var todayCollect: TextView
    lateinit var todayHelp: TextView
    lateinit var todayPouring: TextView
    init {
        init(context)
    }

    private fun init(context: Context) {
        // The layout's root must have a GradientDrawable background, because onBindViewHolder
        // casts it.
        setLayoutResource(R.layout.preference_header_state)
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Resolves the theme's colorPrimary, falling back to 0 if it is missing, and recycles the
        // TypedArray once the value is read.
        val colorPrimary = holder.itemView.context
            .theme
            .obtainStyledAttributes(intArrayOf(android.R.attr.colorPrimary))
            .run { getColor(0, 0).also { recycle() } }
        // An alpha of 48 out of 255 gives roughly 19% opacity.
        val color = ColorUtils.setAlphaComponent(colorPrimary, 48)
        // A root background of any other drawable type throws ClassCastException here.
        val background = holder.itemView.background as GradientDrawable
        background.setColor(color)

        // The holder is passed so the click throttle can keep its timestamp in a tag on this item
        // view.
        holder.itemView.setOnClickListener { onItemClicked(holder, this, it) }

        // A missing id makes the non-null assertion throw NullPointerException during binding.
        yearCollect = holder.itemView.findViewById(R.id.yearCollect)!!
        yearHelp = holder.itemView.findViewById(R.id.yearHelp)!!
        yearPouring = holder.itemView.findViewById(R.id.yearPouring)!!
        monthCollect = holder.itemView.findViewById(R.id.monthCollect)!!
        monthHelp = holder.itemView.findViewById(R.id.monthHelp)!!
        monthPouring = holder.itemView.findViewById(R.id.monthPouring)!!
        todayCollect = holder.itemView.findViewById(R.id.todayCollect)!!
        todayHelp = holder.itemView.findViewById(R.id.todayHelp)!!
        todayPouring = holder.itemView.findViewById(R.id.todayPouring)!!

        // This call must follow the assignments above, since the results are written into these
        // views.
        loadData()
    }

    private fun loadData(isDialog: Boolean = false) {
        CoroutineRunner.async {
            // Every statistics row is loaded, and all period filtering happens in memory.
            val all = AppDatabase.getInstance().statisticsDao.getAll()
            val yearList = all.filter {
                it.time.toCalendar().get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
            }

            // same month, compared in the record's time zone
            val monthList = all.filter {
                val calendar = it.time.toCalendar()
                var now = Calendar.getInstance() ?: throw IllegalArgumentException("The date must not be null")
                if (calendar.timeZone != now.timeZone) {
                    val timeZone = calendar.timeZone
                    now = now.clone() as Calendar
                    now.timeZone = timeZone
                }
                // Comparing ERA as well keeps a year in one era from matching the same year number
                // in another.
                calendar.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
                        calendar.get(Calendar.MONTH) == now.get(Calendar.MONTH) &&
                        calendar.get(Calendar.ERA) == now.get(Calendar.ERA)
            }

            val todayList = all.filter {
                it.time.toCalendar().isSameDay(Calendar.getInstance())
            }

            // setText changes views, so it runs on the main thread.
            runOnMain {
                setText(yearCollect, yearHelp, yearPouring, yearList)
                setText(monthCollect, monthHelp, monthPouring, monthList)
                setText(todayCollect, todayHelp, todayPouring, todayList)

                val title = context.getString(R.string.energy_statistics)
                // Binding calls loadData with the default false, so the dialog only opens from a
                // click.
                if (isDialog) {
                    ListDialog().apply {
                        this.title = title
                        // The provider reuses the same record list loaded for this refresh rather
                        // than querying again.
                        dataProvider = { getData(all) }
                        // Rows are sorted by all-time collected energy, highest first, and rows
                        // with equal energy are sorted by name.
                        sortComparator = compareByDescending<ListItemDto> { it.order }.thenBy { it.name }
                        okCallBack = {}
                    }.show((context as FragmentActivity).supportFragmentManager, "statisticsDialog")
                }
            }
        }
    }

    /**
     * Friends are loaded on the IO dispatcher and awaited, giving one row per friend. Friends with
     * no collected energy are dropped: a friend with only help records has order 0 and does not
     * appear.
     */
    suspend fun getData(statisticsList: List<Statistics>): List<ListItemDto> {

        val friendList = CoroutineScope(Dispatchers.IO).async {
            AppDatabase.getInstance().friendDao.getAll()
        }.await()

        return friendList
            .asSequence()
            .map { buildFriendItem(statisticsList, it) }
            .filterNot { it.order == 0L }
            .toList()
    }

    @SuppressLint("SetTextI18n")
    fun setText(collect: TextView, help: TextView, pouring: TextView, list: List<Statistics>) {
        val collectEnergy = list
            .filter { it.type in listOf(0, 3) }
            .sumOf { it.energy ?: 0L }
        collect.text = collectEnergy.toString()
        val helpEnergy = list
            .filter { it.type == 1 }
            .sumOf { it.energy ?: 0L }
        help.text = helpEnergy.toString()
        val pouringEnergy = list
            .filter { it.type == 2 }
            .sumOf { it.energy ?: 0L }
        pouring.text = pouringEnergy.toString()
    }

    companion object {
        private fun buildFriendItem(list: List<Statistics>, friend: Friend): ListItemDto {
            // Records are matched to the friend by userId.
            val friendStatistics = list.filter { statistics -> friend.userId == statistics.userId }
            val weekCollected = friendStatistics
                .filter { statistics -> statistics.type in listOf(0, 3) }
                .filter { statistics ->
                    // same week: compare the Mondays of both weeks
                    val calendar = statistics.time.toCalendar()
                    val now = Calendar.getInstance() ?: throw IllegalArgumentException("The date must not be null")
                    // Clones are used so that changing the week fields leaves the record's
                    // calendar and the current one untouched.
                    val weekStart = calendar.clone() as Calendar
                    val nowWeekStart = now.clone() as Calendar
                    weekStart.firstDayOfWeek = Calendar.MONDAY
                    // With Monday as the first day, setting DAY_OF_WEEK to Monday moves the
                    // calendar back to that week's Monday. A Sunday moves back six days, not
                    // forward one.
                    weekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    nowWeekStart.firstDayOfWeek = Calendar.MONDAY
                    nowWeekStart.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY)
                    weekStart.isSameDay(nowWeekStart)
                }

            // This total has no time filter, and it sets the row's order.
            val collected = friendStatistics
                .filter { statistics -> statistics.type in listOf(0, 3) }

            val energy = collected
                .sumOf { statistics -> statistics.energy ?: 0L }

            // The first text line shows collected energy for today and for this week. Today is
            // taken from the week's records because today always falls inside the current week.
            // The second text line shows all-time collected, helped and poured energy.
            return ListItemDto(
                friend.userId,
                friend.nickName,
                friend.account.toSpanned(),
                friend.headImageUrl,
                "今日收：${
                    weekCollected.filter { it.time.toCalendar().isSameDay(Calendar.getInstance()) }
                        .sumOf { it.energy ?: 0L }
                } 本周收：${weekCollected.sumOf { it.energy ?: 0L }}".toSpanned(),
                ("收：${energy} " +
                        "帮：${friendStatistics.filter { it.type == 1 }.sumOf { it.energy ?: 0L }} " +
                        "浇：${friendStatistics.filter { it.type == 2 }.sumOf { it.energy ?: 0L }}")
                    .toSpanned(), order = energy
            )
        }

        /**
         * The first click always goes ahead and stores its time in a view tag. A later click
         * within 5000 ms shows a toast and leaves the tag unchanged, so the window runs from the
         * last accepted click. Clicks at 0, 3000 and 6000 ms: the second is blocked, and the third
         * passes because 6000 - 0 ≥ 5000.
         */
        private fun onItemClicked(
            holder: PreferenceViewHolder,
            statistics: PreferenceHeaderStatistics,
            view: View?
        ) {
            val itemView = holder.itemView
            val thisTime = System.currentTimeMillis()
            val lastTime = itemView.getTag(com.absinthe.libraries.utils.R.id.last_click_time)
            val preventFastClick: Boolean
            if (lastTime == null) {
                preventFastClick = false
                itemView.setTag(com.absinthe.libraries.utils.R.id.last_click_time, thisTime)
            } else {
                val lastClickTime = lastTime as Long
                val minInterval = 5000L
                preventFastClick = (thisTime - lastClickTime < minInterval)
                if (!preventFastClick) {
                    itemView.setTag(com.absinthe.libraries.utils.R.id.last_click_time, thisTime)
                }
            }
            if (preventFastClick) {
                statistics.context.toast(statistics.context.getString(R.string.young_people_can_t_be_too_fast))
                return
            }

            // This refreshes the header totals and opens the friend dialog.
            statistics.loadData(true)
        }
    }
}
