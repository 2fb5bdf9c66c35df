/*
 * Loads the root menus (-100) into the activity-wide ChildViewModel and lays a search result list
 * over them. Each edit in the search view loads every stored action off the main thread, filters
 * them in memory and fills the list. Each sync command starts a coroutine in the lifecycle scope
 * and passes its failure to a handler of its own.
 */
package com.leo.xposed.xradiant.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.leo.xposed.xradiant.R
import com.leo.xposed.xradiant.databinding.FragmentHomeBinding
import com.leo.xposed.xradiant.help.coroutine.CoroutineRunner
import com.leo.xposed.xradiant.ui.base.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppDatabase

/**
 * The Home tab: the toolbar with the action search and the sync commands over the nested
 * HomePreferenceFragment (fragment_home's container), which shows the root menus (parentId -100).
 */
class HomeFragment : BaseFragment<FragmentHomeBinding>(), MenuProvider {

    /**
     * Scoped to the hosting activity, not this fragment, so it is the same instance the activity's
     * other fragments get.
     */
    private val childViewModel by activityViewModels<ChildViewModel>()
    private val searchAdapter = HomeSearchResultAdapter(R.layout.item_search_result)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        binding.searchResult.layoutManager = LinearLayoutManager(requireContext())
        binding.searchResult.adapter = searchAdapter
        setupToolbar(binding.toolbar, binding.clickView, getString(R.string.home), R.menu.menu_home)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each view creation, so a recreated view loads the root level again.
        childViewModel.initData(-100L)
    }

    override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
        menuInflater.inflate(R.menu.menu_home, menu)
    }

    override fun onPrepareMenu(menu: Menu) {
        // A fresh SearchView and listener are attached each time the menu is prepared; submit
        // returns false and leaves the query to default handling.
        menu.findItem(R.id.menu_search).actionView = SearchView(requireContext()).apply {
            queryHint = getString(R.string.search_hint)
            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?) = false

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Trimmed so spaces alone count as empty and hide the results; for example "
                    // " becomes "".
                    search(newText.orEmpty().trim())
                    return true
                }
            })
        }
    }

    /** Shows the actions whose title or description holds [text] over the list; blank hides them. */
    private fun search(text: String) {
        // Set before the early return, so clearing the text hides the list even though its old
        // rows stay in the adapter.
        binding.searchResult.isVisible = text.isNotEmpty()
        if (text.isEmpty()) return
        lifecycleScope.launch {
            searchAdapter.setList(withContext(Dispatchers.IO) {
                AppDatabase.getInstance().actionDao.getAll().filter {
                    // A true second argument ignores case, so "wifi" matches a title "WiFi
                    // settings"; orEmpty lets a null title or description simply not match.
                    it.title.orEmpty().contains(text, true) || it.description.orEmpty().contains(text, true)
                }
            })
        }
    }

    override fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_upload_menus -> CoroutineRunner.async(lifecycleScope) {
                // coroutineScope waits for any children the job launches in it, so their failures
                // also reach onError.
                coroutineScope { MenuSyncJob(this@HomeFragment).run(this) }
            }.onError { MenuSyncErrorHandler(this@HomeFragment).handle(it) }

            R.id.menu_sync_user_actions -> CoroutineRunner.async(lifecycleScope) { syncUserActions() }
                .onError { handleSyncError(it) }

            R.id.menu_upload_user_actions -> CoroutineRunner.async(lifecycleScope) { uploadUserActions() }
                .onError { handleUploadError(it) }

            else -> return false
        }
        // True marks the item handled; unknown ids return false above so other menu handlers can
        // take them.
        return true
    }

    companion object {
        /** Whether the hook module is active in the target app: false here, the module makes it true there. */
        @JvmStatic
        fun isModuleActivated(): Boolean = false
    }
}
