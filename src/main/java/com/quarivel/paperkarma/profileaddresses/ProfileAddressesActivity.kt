/*
 * Lists the user's undeleted addresses in a RecyclerView, keeps the default address at the top,
 * and lets the user re-sort the list by name or add and edit addresses. refreshAddresses reloads
 * the user from ProfileService and sorts the list through sortAddresses. It then creates the
 * adapter or hands the new list to the existing one, and it runs at create, after every return
 * from a launched screen and after each sort choice. The sort option is read from PKPrefs at start
 * and written back when it changes. The sorting popup is a tagged fragment in a container whose
 * visibility changes together with it, and every navigation and exit path removes it first.
 */
package com.quarivel.paperkarma.profileaddresses

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.profile.view.AddressSortingInterface
import com.quarivel.paperkarma.profileaddresses.adapter.AddressesAdapter
import com.quarivel.paperkarma.profileaddresses.tracking.ProfileAddressesTracking
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.service.profile.ProfileService
import com.quarivel.paperkarma.util.PKPrefs

class ProfileAddressesActivity : AppCompatActivity(), ProfileAddressesCallback,
    AddressSortingInterface {

    companion object {
        /**
         * Both the add launch and the edit launch in ProfileAddressesNavigation use this code.
         * onActivityResult ignores the code and reloads on any return.
         */
        val requestCode = 123
        fun createIntent(context: Context): Intent {
            return Intent(context, ProfileAddressesActivity::class.java)
        }
    }

    private var currentUser: PKUser? = null

    private var adapter: AddressesAdapter? = null

    lateinit var navigator: ProfileAddressesNavigation

    private val tracking = ProfileAddressesTracking()
    private val profileService = ProfileService()

    /**
     * Replaced by the stored preference in onCreate, so this default lasts only until then.
     */
    private var sortingOption = AddressRepository.SortingOptions.AtoZ

    private fun exitScreen() {
        hideSortingFragment()

        finish()
    }

    private fun hideSortingFragment() {
        // Hides the container and removes the popup by the tag that ProfileAddressesNavigation
        // adds it under.
        findViewById<FrameLayout>(R.id.sorting_fragment_container).visibility = View.GONE

        val popup = supportFragmentManager.findFragmentByTag(ProfileAddressesNavigation.fragmentTag)

        // Null when no popup is showing, so this method can run on every path whether or not the
        // popup is open.
        if (popup != null) {
            supportFragmentManager.beginTransaction().remove(popup).commit()
            // Runs the removal before this method returns instead of leaving it queued on the main
            // thread.
            supportFragmentManager.executePendingTransactions()
        }
    }

    private fun refreshAddresses() {
        currentUser = profileService.getUser()

        currentUser?.let { user ->
            val addresses = user.addresses?.filter { it.deletedAt == null }?.toMutableList()

            val currentAddresses = sortAddresses(addresses, sortingOption)

            // The adapter is built on the first successful load only; later loads swap its list,
            // and the notifyDataSetChanged below redraws all rows.
            if (adapter == null) {
                val addressesRecyclerView = findViewById<RecyclerView>(R.id.addresses_recycler_view)
                addressesRecyclerView.layoutManager = LinearLayoutManager(this@ProfileAddressesActivity)
                adapter = AddressesAdapter(currentAddresses, this)
                addressesRecyclerView.adapter = adapter
            } else {
                adapter!!.replaceAddresses(currentAddresses)
            }

            adapter?.notifyDataSetChanged()

        } ?: kotlin.run {
            // Without a user the list is left as it was. If this happens on the first load, no
            // adapter is attached and the RecyclerView stays empty.
            Log.d("ProfileActivity", "Error retrieving data from DB -- load user")
        }
    }

    /**
     * Sorts the given list in place and returns that same list object, or a new empty list when
     * the input is null. Example: names "Work", "Home" and "Apt" with the stored default id on
     * "Work" and option AtoZ give Work, Apt, Home.
     */
    private fun sortAddresses(addresses: MutableList<PKAddress>?, option: AddressRepository.SortingOptions) : MutableList<PKAddress> {

        val selectedAddressId = PKPrefs.getDefaultAddressId()

        addresses?.let { addressList ->
            if (addressList.isNotEmpty()) {
                // Matched by addressID before the sort, so the later reorder does not lose the
                // match.
                var selectedAddress = addressList.firstOrNull { it.addressID == selectedAddressId }

                // Any option other than AtoZ and ZtoA keeps the order from the user record.
                when (option) {
                    AddressRepository.SortingOptions.AtoZ -> {
                        if (addressList.size > 1) {
                            addressList.sortBy { it.name }
                        }
                    }
                    AddressRepository.SortingOptions.ZtoA -> {
                        if (addressList.size > 1) {
                            addressList.sortByDescending { it.name }
                        }
                    }
                    else -> {}
                }

                // The selected address is shown first; without one, the first address becomes selected
                selectedAddress?.let { address ->
                    addressList.remove(address)
                    addressList.add(0, address)
                } ?: run {
                    // No address matches the stored id, for example after the default address was
                    // deleted and filtered out. The first address in sorted order then becomes the
                    // new default, which is "Apt" under AtoZ in the example above.
                    if (addressList[0].deletedAt == null) {
                        PKPrefs.setDefaultAddressId(addressList[0].addressID)
                    }
                }
            }
        }

        return addresses ?: ArrayList<PKAddress>()
    }

    /**
     * The container is made visible before the navigator adds the fragment into it;
     * hideSortingFragment reverses both steps.
     */
    override fun showSortingDialog() {
        findViewById<FrameLayout>(R.id.sorting_fragment_container).visibility = View.VISIBLE

        navigator.showSortingFragment()
    }

    // ---- Address Sorting Interface ----

    override fun onSortingSelected(selectedSortingOption: AddressRepository.SortingOptions) {
        hideSortingFragment()

        // Saved so that onCreate restores the same order the next time the screen opens.
        PKPrefs.setAddressSortOrder(selectedSortingOption)

        sortingOption = selectedSortingOption

        refreshAddresses()
    }

    override fun onDismissRequested() {
        hideSortingFragment()
    }

    // ---- ProfileAddressesCallback ----

    override fun onAddAddress() {
        hideSortingFragment()
        navigator.startAddAddress()
    }

    // ---- Edit Address -----

    override fun onEditAddress(address: PKAddress) {
        hideSortingFragment()
        navigator.startEditAddress(address)
    }

    /**
     * Reloads for every request and result code, a cancelled add or edit included.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        refreshAddresses()
    }

    /**
     * Goes through exitScreen, so Back closes the whole screen even while the popup is open, and
     * the popup is removed before finish.
     */
    override fun onBackPressed() {
        exitScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile_addresses)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        title = getString(R.string.profile_addresses__title)

        navigator = ProfileAddressesNavigation(this)

        // Read before refreshAddresses so that the first load already uses the stored order.
        sortingOption = PKPrefs.getAddressSortOrder()

        refreshAddresses()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                exitScreen()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
