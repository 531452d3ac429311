/*
 * Lists the user's non-deleted addresses in a RecyclerView and sends address, sorting, settings
 * and profile actions to ProfileNavigation. refreshAddresses reloads the user from ProfileService
 * and sorts by the order stored in PKPrefs. It then creates the ProfileAdapter once and afterwards
 * only swaps in new lists. It runs on create, after a sort choice and after every activity result.
 * dismissFragment removes the sorting dialog hosted in fragmentContainer before most actions and
 * when the screen closes.
 */
package com.quarivel.paperkarma.profile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.profile.adapter.ProfileAdapter
import com.quarivel.paperkarma.profile.navigation.ProfileNavigation
import com.quarivel.paperkarma.profile.view.AddressSortingInterface
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.service.profile.ProfileService
import com.quarivel.paperkarma.util.PKPrefs

class ProfileActivity : AppCompatActivity(), ProfileCallback, AddressSortingInterface {

    /**
     * Stays null until refreshAddresses runs, and again whenever the service returns no user.
     */
    private var user: PKUser? = null
    /**
     * Created on the first refresh that finds a user and reused after that.
     */
    private var adapter: ProfileAdapter? = null

    private val service: ProfileService = ProfileService()
    /**
     * This default is replaced in onCreate by the order stored in PKPrefs.
     */
    private var sortingOption = AddressRepository.SortingOptions.AtoZ

    companion object {
        /**
         * Exposed through the getters below; onActivityResult ignores the code and refreshes for
         * all of them.
         */
        private val addressRequestCode = 123
        private val profileDetailsRequestCode = 124
        private val settingsRequestCode = 125

        fun getAddressRequestCode() = addressRequestCode
        fun getProfileDetailsRequestCode() = profileDetailsRequestCode
        fun getSettingsRequestCode() = settingsRequestCode
    }

    lateinit var navigator: ProfileNavigation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Read before the first refresh so that the initial list already uses the stored order.
        sortingOption = PKPrefs.getAddressSortOrder()

        navigator = ProfileNavigation(this)
        refreshAddresses()
    }

    private fun closeScreen() {
        // Removes the dialog fragment before finishing, so none is left attached.
        dismissFragment()
        finish()
    }

    private fun dismissFragment() {
        // The container is hidden even when no fragment with the tag exists.
        findViewById<FrameLayout>(R.id.fragmentContainer).visibility = View.GONE
        val previousFragment = supportFragmentManager.findFragmentByTag(ProfileNavigation.dialogTag)
        if (previousFragment != null) {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.remove(previousFragment)
            transaction.commit()
            // Runs the removal immediately instead of queuing it, so navigation or finish right
            // after sees the dialog gone.
            supportFragmentManager.executePendingTransactions()
        }
    }

    private fun refreshAddresses() {
        this.user = service.getUser()
        this.user?.let { user ->
            val addresses = user.addresses?.filter { a -> a.deletedAt == null }?.toMutableList()

            val sortedAddresses = this.sortAddresses(addresses, sortingOption)

            if (this.adapter == null) {
                // The layout manager is set only together with the first adapter.
                findViewById<RecyclerView>(R.id.addressRecyclerView).layoutManager = LinearLayoutManager(this)

                this.adapter = ProfileAdapter(user, sortedAddresses, this)
                findViewById<RecyclerView>(R.id.addressRecyclerView).adapter = this.adapter
            } else {
                adapter?.replaceAddresses(sortedAddresses)
            }
            // Reached in both branches, so the new list is redrawn either way.
            adapter?.notifyDataSetChanged()
        } ?: run {
            // With no user, only a log line is written and the existing list stays on screen.
            Log.d("ProfileActivity", "Error retrieving data from DB -- load user")
        }
    }

    /**
     * Sorts the list in place by name, then moves the default address to index 0. Example: names
     * C, A, B with C as the default under AtoZ sort to A, B, C, and moving C first gives C, A, B.
     * When no entry matches the stored default, the first entry after sorting becomes the new
     * default.
     */
    private fun sortAddresses(
        addresses: MutableList<PKAddress>?,
        option: AddressRepository.SortingOptions
    ): MutableList<PKAddress> {
        val selectedAddressID = PKPrefs.getDefaultAddressId()

        addresses?.takeIf { it.isNotEmpty() }?.let { list ->
            var selected = list.firstOrNull { a -> a.addressID == selectedAddressID }

            when (option) {
                AddressRepository.SortingOptions.AtoZ -> {
                    if (list.size > 1) {
                        list.sortWith(Comparator { a, b ->
                            compareValues(a.name, b.name)
                        })
                    }
                }
                AddressRepository.SortingOptions.ZtoA -> {
                    if (list.size > 1) {
                        list.sortWith(Comparator { a, b ->
                            compareValues(b.name, a.name)
                        })
                    }
                }
                else -> {
                }
            }

            selected?.let {
                list.remove(it)
                list.add(0, it)
            } ?: run {
                // Only an entry without deletedAt is saved as the new default id.
                if (list[0].deletedAt == null) {
                    PKPrefs.setDefaultAddressId(list[0].addressID)
                }
            }
        }
        // Returns the same list that was sorted in place, or a new empty list when the input was
        // null; an empty input skips all of the above.
        return addresses ?: arrayListOf()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.user_profile_screen_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Runs for every menu item, even ones handled nowhere below.
        dismissFragment()

        when (item.itemId) {
            R.id.menuSettings -> {
                navigator.openSettings()
            }
            android.R.id.home -> {
                closeScreen()
            }
        }

        // The superclass is called even after Settings or Up has been handled.
        return super.onOptionsItemSelected(item)
    }

    override fun showSortingDialog() {
        // Shown before the dialog opens; dismissFragment hides it again.
        findViewById<FrameLayout>(R.id.fragmentContainer).visibility = View.VISIBLE

        navigator.showSortingDialog()
    }

    override fun onAddClicked() {
        dismissFragment()
        navigator.openAddAddress()
    }

    override fun onManageClicked() {
        dismissFragment()
        navigator.openProfileDetails()
    }

    override fun onDismissRequested() {
        dismissFragment()
    }

    override fun onAddressSelected(address: PKAddress) {
        dismissFragment()
        navigator.openEditAddress(address)
    }

    override fun onSortingSelected(selectedSortingOption: AddressRepository.SortingOptions) {
        dismissFragment()

        // Persisted so that the next onCreate starts with this order.
        PKPrefs.setAddressSortOrder(selectedSortingOption)
        sortingOption = selectedSortingOption
        refreshAddresses()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Refreshes for every request and result code, including a cancelled result.
        refreshAddresses()
    }

    override fun onBackPressed() {
        // Replaces the default back handling without calling super; closeScreen removes the dialog
        // and finishes the activity.
        closeScreen()
    }
}
