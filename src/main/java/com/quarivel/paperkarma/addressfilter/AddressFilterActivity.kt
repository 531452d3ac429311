/*
 * Lets the user pick one of their active addresses from a searchable list and returns it to the
 * caller as RESULT_OK, with the address in the "SELECTED_ADDRESS" extra. onCreate builds the
 * adapter and then loads addresses from AddressFilterService into allAddresses, which stays the
 * full list while the adapter's own list is narrowed by search text. A pick arrives either as a
 * row tap through AddressFilterCallback or as a result under request code 314 carrying the same
 * extra; both paths end in returnSelectedAddress.
 */
package com.quarivel.paperkarma.addressfilter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.addressfilter.adapter.AddressFilterAdapter
import com.quarivel.paperkarma.addressfilter.navigation.AddressFilterNavigation
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.service.addressfilter.AddressFilterService
import com.quarivel.paperkarma.util.presentation.UIUtils
import com.quarivel.paperkarma.util.setCloseIcon
import com.quarivel.paperkarma.util.setSearchMaxLength
import kotlinx.android.synthetic.main.activity_address_filter.*

class AddressFilterActivity : AppCompatActivity(),
    AddressFilterCallback {

    lateinit var service: AddressFilterService
    lateinit var dataAdapter: AddressFilterAdapter
    // Full unfiltered list. Each filter pass and each search collapse rebuilds the adapter from
    // it.
    var allAddresses: ArrayList<PKAddress> = arrayListOf()

    lateinit var navigator: AddressFilterNavigation

    companion object

    // Clears the adapter and refills it on every call. The match is case-insensitive on either the
    // display name or the display address, so "main" matches an address shown as "12 Main St".
    private fun filterAddresses(s: String) {
        dataAdapter.clearItems()
        dataAdapter.addItems(allAddresses
            .filter { it.displayName().contains(s, true) || it.displayAddress().contains(s, true)})
        dataAdapter.notifyDataSetChanged()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_filter)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Select an Address")
        navigator = AddressFilterNavigation(this)
        // Must run before loadAddresses, which uses the lateinit dataAdapter. Reversing the two
        // calls would throw UninitializedPropertyAccessException.
        setupRecyclerView()
        loadAddresses()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // All four checks must pass. If any fails, or the extra decodes to null, the activity
        // stays open and nothing is returned.
        if (resultCode == Activity.RESULT_OK && requestCode == 314
            && data != null && data.hasExtra("SELECTED_ADDRESS")) {
            data.getParcelableExtra<PKAddress?>("SELECTED_ADDRESS")?.let { returnSelectedAddress(it) }
        }
    }

    // Sets the result before finish() so the caller receives the address.
    private fun returnSelectedAddress(address: PKAddress) {
        val data = Intent()
        data.putExtra("SELECTED_ADDRESS", address)
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    private fun setupRecyclerView() {
        rv_search_addresses.layoutManager = LinearLayoutManager(rv_search_addresses.context)
        dataAdapter =
            AddressFilterAdapter(
                this,
                ArrayList(),
                this
            )
        rv_search_addresses.adapter = dataAdapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_address_filter, menu)
        setupSearchBehaviour(menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            item.itemId == android.R.id.home -> {
                // Respond to the action bar's Up/Home button
                finish()
                return true
            }
            item.itemId == R.id.action_create_address -> {
                navigator.openAddAddress()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupSearchBehaviour(menu: Menu) {
        val searchMenuItem = menu.findItem(R.id.action_search)
        val searchView = searchMenuItem.actionView as SearchView
        searchView.queryHint = getString(R.string.hint_search)
        // Keep this limit equal to the upper bound of the 1..20 range checked in
        // onQueryTextChange.
        searchView.setSearchMaxLength(20)
        searchView.setCloseIcon(R.drawable.ic_close)
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            override fun onQueryTextChange(newText: String): Boolean {
                val length = newText.length
                // Text of length 0 does not refilter, so clearing the field leaves the last
                // filtered list in place. The full list comes back when the search view collapses.
                if (length in 1..20)
                    filterAddresses(newText)
                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                // Returning false leaves submit to SearchView's default handling. Filtering
                // already happens as the text changes.
                return false
            }
        })
        searchMenuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(menuItem: MenuItem): Boolean {
                UIUtils.setMenuItemsVisible(menu, searchMenuItem, false)
                return true
            }

            // Restores the complete list, dropping any filter applied while searching.
            override fun onMenuItemActionCollapse(menuItem: MenuItem): Boolean {
                UIUtils.setMenuItemsVisible(menu, searchMenuItem, true)
                dataAdapter.clearItems()
                dataAdapter.addItems(allAddresses)
                dataAdapter.notifyDataSetChanged()
                return true
            }
        })
    }

    private fun loadAddresses() {
        service = AddressFilterService()
        // Copies the service result into a new ArrayList, and service is assigned only here.
        allAddresses = ArrayList(service.getActiveAddresses())
        dataAdapter.addItems(allAddresses)
        dataAdapter.notifyDataSetChanged()
    }

    // A row tap returns that address at once and closes the screen.
    override fun onAddressSelected(address: PKAddress) {
        returnSelectedAddress(address)

    }
}
