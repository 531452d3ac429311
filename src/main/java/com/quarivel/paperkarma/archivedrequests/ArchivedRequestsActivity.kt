/*
 * Shows archived unsubscribe requests with search and sorting. onCreate builds the adapter,
 * creates ArchivedRequestService and loads the list. The service delegate is attached in onResume
 * and detached in onPause, and onLoaded reloads the list. Search filters allItems into the adapter
 * by mailer name without changing allItems, and collapsing the search restores the full list. The
 * sorting UI opens in fragment_container through the navigator and is removed on a sort choice, a
 * dismissal, a menu selection or a request click.
 */
package com.quarivel.paperkarma.archivedrequests

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.archivedrequests.tracking.ArchivedRequestsTracking
import com.quarivel.paperkarma.home.HomeNavigator
import com.quarivel.paperkarma.home.HomeRecyclerCallback
import com.quarivel.paperkarma.home.adapter.PKUnsubscribeWrapperAdapter
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.service.archivedrequests.ArchivedRequestService
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.presentation.UIUtils
import com.quarivel.paperkarma.util.setCloseIcon
import com.quarivel.paperkarma.util.setSearchMaxLength
import com.quarivel.paperkarma.util.view.SortingInterface

class ArchivedRequestsActivity : AppCompatActivity(), PresentationDataDelegate,
    HomeRecyclerCallback, SortingInterface {

    lateinit var navigator: HomeNavigator
    lateinit var service: ArchivedRequestService
    lateinit var dataAdapter: PKUnsubscribeWrapperAdapter
    /**
     * Set from service.unsubscribes on each refresh and shown in the action bar title.
     */
    private var archivedCount = 0
    /**
     * Applied both as the search view's input limit and as the check in onQueryTextChange.
     */
    val maxQueryLength = 20

    private val tracking: ArchivedRequestsTracking = ArchivedRequestsTracking()
    /**
     * This default is replaced in onCreate by the option saved in PKPrefs.
     */
    private var sortingOption: UnsubscribeRepository.SortingOptions =
        UnsubscribeRepository.SortingOptions.NewestUpdate
    /**
     * Holds the full sorted list from the latest refresh. Search results are built from it and it
     * is never filtered itself.
     */
    private var allItems: ArrayList<PKUnsubscribeWrapper> = ArrayList()
    private var filteredItems: ArrayList<PKUnsubscribeWrapper> = ArrayList()

    private fun closeActivity() {
        finish()
    }

    /**
     * Safe to call when no sorting fragment is shown: the container is hidden regardless, and
     * removal runs only if a fragment with dialogTag exists. executePendingTransactions applies
     * the removal right away, before the caller goes on.
     */
    private fun removeSortingFragment() {
        findViewById<FrameLayout>(R.id.fragment_container).visibility = View.GONE

        val fm: FragmentManager = supportFragmentManager
        val dialogFragment = fm.findFragmentByTag(HomeNavigator.dialogTag)
        if (dialogFragment != null) {
            val ft = fm.beginTransaction()
            ft.remove(dialogFragment)
            ft.commit()
            fm.executePendingTransactions()
        }
    }

    private fun filterAdapter(query: String) {
        dataAdapter.clearItems()
        // A wrapper matches when its first item's mailerName contains the query, ignoring case.
        // For example, "acme" matches "Acme Mail". A wrapper with no items or a null name matches
        // only an empty query, and an empty query matches every wrapper.
        val filteredList = allItems.filter { it.items.firstOrNull()?.mailerName?.contains(query,true) ?: query.isEmpty() }
        dataAdapter.addItems(ArrayList(filteredList))
        dataAdapter.notifyDataSetChanged()
    }

    private fun refreshList() {
        // Each refresh replaces allItems and puts the full list back in the adapter, which drops
        // any search filter in effect.
        allItems = ArrayList(service.getUnsubscribeWrappers(true, sortingOption))
        dataAdapter.clearItems()

        // The title count comes from service.unsubscribes, not from the number of wrappers listed.
        archivedCount = service.unsubscribes.size

        dataAdapter.addItems(allItems)
        dataAdapter.notifyDataSetChanged()
        supportActionBar?.title = "Archived Count ($archivedCount)"
    }

    private fun setupRecyclerView() {
        dataAdapter = PKUnsubscribeWrapperAdapter(
            this,
            allItems,
            this,
            archivedButtonHidden = true
        )
        findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
            LinearLayoutManager(findViewById<RecyclerView>(R.id.recycler_view).context)
        findViewById<RecyclerView>(R.id.recycler_view).adapter = dataAdapter
    }

    private fun setupSearchBehaviour(menu: Menu) {
        val searchItem = menu.findItem(R.id.action_search)
        val searchView = searchItem.actionView as SearchView

        searchView.queryHint = this.getString(R.string.hint_search)

        searchView.setSearchMaxLength(maxQueryLength)
        searchView.setCloseIcon(R.drawable.ic_close)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves a submit to the default handling. Filtering already happens
            // on every text change.
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Text over maxQueryLength leaves the current list unchanged. Empty text shows the
                // full list again, as collapsing the search view does.
                if (newText.length <= maxQueryLength) {
                    filterAdapter(newText)
                }
                return true
            }
        })

        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            // Hides the other menu items while search is expanded. Returning true lets the
            // expansion go ahead.
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                UIUtils.setMenuItemsVisible(menu, searchItem, false)
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                // Restores the full list, whatever the last filter was.
                dataAdapter.clearItems()
                dataAdapter.addItems(allItems)
                dataAdapter.notifyDataSetChanged()
                UIUtils.setMenuItemsVisible(menu, searchItem, true)
                return true
            }
        })
    }

    private fun initService() {
        service = ArchivedRequestService()
    }

    private fun setLoadingVisible(show: Boolean) {
        if (show) {
            this.findViewById<RelativeLayout>(R.id.loading_layout).visibility = View.VISIBLE
        } else {
            this.findViewById<RelativeLayout>(R.id.loading_layout).visibility = View.GONE
        }
    }

    override fun onArchivedRequestsClick() {
        // do nothing
    }

    /**
     * Hides the loading view and hands the error to AuthHelper, which shows the dialog.
     */
    override fun onError(error: PKError) {
        setLoadingVisible(false)
        AuthHelper.showAuthErrorDialog(this, error)
    }

    /**
     * Back always finishes the activity, even while the sorting fragment is showing.
     */
    override fun onBackPressed() {
        closeActivity()
    }

    /**
     * Order matters here. sortingOption is read before the first load, and both the adapter and
     * the service must exist before refreshList uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_archived_requests)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        navigator = HomeNavigator(this)
        sortingOption = PKPrefs.getUnsubscribeSortingOption()

        setupRecyclerView()
        initService()
        refreshList()

        tracking.trackArchiveView()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_archived_requests, menu)

        // Runs after inflation, because setupSearchBehaviour looks up action_search in the
        // inflated menu.
        setupSearchBehaviour(menu)
        return true
    }

    override fun onDismissRequested() {
        removeSortingFragment()
    }

    override fun onDataReceived(data: Any?) {
        // do nothing
    }

    /**
     * Shows the container first so the sorting UI is visible. removeSortingFragment hides it again.
     */
    override fun onHeaderAction() {
        findViewById<FrameLayout>(R.id.fragment_container).visibility = View.VISIBLE
        navigator.showUnsubscribeSorting()
    }

    /**
     * Called through the delegate when the service finishes loading. It hides the spinner and
     * rebuilds the list from the service.
     */
    override fun onLoaded() {
        setLoadingVisible(false)
        refreshList()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Any menu selection first closes an open sorting fragment.
        removeSortingFragment()

        // The up arrow finishes the activity, like back does.
        if (item.itemId == android.R.id.home) {
            closeActivity()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Detaching before super.onPause stops service callbacks while the activity is paused.
        // onResume reattaches the delegate after super.onResume.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
    }

    override fun onSortSelected(selectedSortingOption: UnsubscribeRepository.SortingOptions) {
        removeSortingFragment()


        // The choice is saved, so the next onCreate starts with it, and the list is reloaded in
        // the new order.
        PKPrefs.setUnsubscribeSortingOption(selectedSortingOption)
        sortingOption = selectedSortingOption
        refreshList()
    }

    override fun onRequestClick(wrapper: PKUnsubscribeWrapper) {
        // Any open sorting UI is closed before the details screen opens.
        removeSortingFragment()
        navigator.openRequestDetails(wrapper)
    }

    override fun onRequestDelete(wrapper: PKUnsubscribeWrapper) {
        // do nothing
    }
}
