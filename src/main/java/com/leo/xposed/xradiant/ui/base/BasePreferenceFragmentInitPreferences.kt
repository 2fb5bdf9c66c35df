/*
 * Adds preference entries to the screen from menus and actions, skipping any that are disabled,
 * hidden, or already present under their key. Menus become headers with an icon that loads in the
 * background. Actions are built by createPreference, using the user's stored value or the action
 * default. Each action goes either straight onto the screen or into a category made once per group
 * name. Adding a child to its category, and the final scroll, are posted to the RecyclerView queue
 * so they run after the earlier work.
 */
package com.leo.xposed.xradiant.ui.base

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import coil3.ImageLoader
import coil3.request.ImageRequest
import com.leo.xposed.xradiant.data.entities.Action
import com.leo.xposed.xradiant.data.entities.Menu
import com.leo.xposed.xradiant.data.entities.UserAction
import com.leo.xposed.xradiant.ui.widget.prefs.PreferenceHeader
import unnamed.IconLoader
import unnamed.ScrollToRunnable

class BasePreferenceFragmentInitPreferences(
    private val fragment: BasePreferenceFragment,
    private val menus: List<Menu>,
    private val actions: List<Action>,
    private val scrollTarget: Long,
    private val screen: PreferenceScreen,
    private val userActions: List<UserAction>,
    private val extraItems: List<String>
) {
    operator fun invoke() {
        val context = fragment.requireContext()

        // 菜单
        menus.forEach { menu ->
            val preferenceKey = "m${menu.id}"
            val enable = menu.isEnabled && menu.isShow
            // The key lookup makes a second call skip headers that are already on the screen.
            if (enable && screen.findPreference<Preference>(preferenceKey) == null) {
                val preference = PreferenceHeader(context, null)
                preference.key = preferenceKey
                preference.title = menu.title
                // The icon request is queued and not awaited, so the header can appear before its
                // icon has loaded.
                ImageLoader.Builder(context).build()
                    .enqueue(
                        ImageRequest.Builder(context)
                            .target(IconLoader(preference, context))
                            .data(menu.icon)
                            .build()
                    )
                preference.onPreferenceClickListener = MenuClickListener(fragment, menu)
                fragment.postPreference(screen, preference)
            }
        }

        // 项目
        val groups = mutableMapOf<String, PreferenceCategory>()
        for (action in actions) {
            // isEnable is nullable, and null counts as disabled here.
            if (action.isEnable != true ||
                !action.isShow ||
                screen.findPreference<Preference>(action.id.toString()) != null
            ) {
                continue
            }
            // Looks for a value saved for this action under fragment.defaultKey; with none found,
            // a new UserAction carries action.defaultValue.
            var userAction = userActions.firstOrNull {
                it.actionId == action.id && it.userId == fragment.defaultKey
            }
            if (userAction == null) {
                userAction = UserAction(
                    action.id,
                    fragment.defaultKey,
                    action.defaultValue
                )
            }
            val groupName = action.group
            if (groupName.isNullOrEmpty()) {
                fragment.postPreference(
                    screen,
                    BasePreferenceFragment.createPreference(context, action, userAction, fragment, extraItems)
                )
            } else {
                // groups lives only for this call, so three actions sharing group "A" produce one
                // category holding three children.
                var prefCategory = groups[groupName]
                if (prefCategory == null) {
                    prefCategory = PreferenceCategory(context)
                    prefCategory.title = groupName
                    fragment.postPreference(screen, prefCategory)
                    groups[groupName] = prefCategory
                }
                // The val copy lets the posted lambda capture a non-null category.
                val finalCategory = prefCategory
                val preference = BasePreferenceFragment.createPreference(context, action, userAction, fragment, extraItems)
                fragment.recyclerView.post { finalCategory.addPreference(preference) }
            }
        }

        // 加载完选项之后滚动到指定目标
        if (scrollTarget > 0) {
            fragment.recyclerView.post {
                ScrollToRunnable(scrollTarget, fragment).run()
            }
        }
    }
}
