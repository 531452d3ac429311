/*
 * Shows a user's profile and saved addresses as a single RecyclerView list: a header row, a
 * default-address row, an add/sort row, then the remaining addresses. getItemViewType maps each
 * position to one of four view types. onCreateViewHolder inflates the layout for that type, and
 * onBindViewHolder casts the holder back and fills it. Every click is passed to ProfileCallback
 * rather than handled here. The first entry of the address list is always the one shown as the
 * default.
 */
package com.quarivel.paperkarma.profile.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUser
import com.quarivel.paperkarma.profile.ProfileCallback
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.util.PKPrefs

/**
 * The address list is kept by reference, so replaceAddresses changes the same list object the
 * caller passed in.
 */
class ProfileAdapter(
    private var user: PKUser,
    private var addresses: MutableList<PKAddress>,
    private val callback: ProfileCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These four values must stay distinct because onCreateViewHolder and onBindViewHolder both
     * pick their branch by them.
     */
    private val headerViewType = 0
    private val defaultAddressViewType = 1
    private val addAddressViewType = 2
    private val addressViewType = 3

    /**
     * -1 never equals a real adapter position, so the default-address branch in getItemViewType
     * cannot match.
     */
    private val emptyPosition = -1

    private fun clearAddresses() {
        addresses.clear()
    }

    /**
     * Empties the list and refills it in place, so the first item of items becomes the
     * default-address row.
     */
    fun replaceAddresses(items: List<PKAddress>) {
        clearAddresses()
        addresses.addAll(items)
    }

    // Header and add-address rows plus one row per address
    override fun getItemCount(): Int {
         // With three addresses this gives 5 rows: header, default, add/sort, then two more
         // address rows; with no addresses it gives 2.
         return addresses.size + 2
    }

    override fun getItemViewType(position: Int): Int {
        // Position 1 is tested against the default row before the add row, so it shows the default
        // address when one exists. With an empty list it falls through to the add row instead.
        return when (position) {
            0 -> headerViewType
            defaultAddressPosition() -> defaultAddressViewType
            addAddressPosition() -> addAddressViewType
            else -> addressViewType
        }
    }

    // No position matches the default address row while the list is empty
    private fun defaultAddressPosition(): Int {
        return if (addresses.isEmpty()) emptyPosition else 1
    }

    private fun addAddressPosition(): Int {
        // The add/sort row sits right after the default row, or right after the header when there
        // is no default address.
        return if (addresses.isNotEmpty()) 2 else 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts hold only while onCreateViewHolder creates the matching holder class for each
        // view type.
        when (getItemViewType(position)) {
            headerViewType -> (holder as HeaderViewHolder).bind(user, callback)
            defaultAddressViewType -> (holder as DefaultAddressViewHolder).bind(addresses[0], callback)
            // The offset skips the header and the add/sort row. For example, position 3 binds
            // addresses[1], because addresses[0] is already shown at position 1.
            addressViewType -> (holder as AddressViewHolder).bind(addresses[position - 2], callback)
            addAddressViewType -> (holder as AddAddressViewHolder).bind(callback)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the three named ones gets a plain address row.
        return when (viewType) {
            headerViewType ->
                HeaderViewHolder(inflateItemView(R.layout.user_profile_header_view, parent))

            addAddressViewType ->
                AddAddressViewHolder(inflateItemView(R.layout.user_profile_add_new_address_view, parent))

            defaultAddressViewType ->
                DefaultAddressViewHolder(inflateItemView(R.layout.user_profile_default_address_view, parent))

            else -> AddressViewHolder(inflateItemView(R.layout.user_profile_address_view, parent))
        }
    }

    private fun inflateItemView(layoutId: Int, parent: ViewGroup): View {
        // Passing false with the parent lets RecyclerView attach the row itself while the row
        // still gets layout params from the parent.
        return LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(user: PKUser, callback: ProfileCallback) {
            itemView.apply {
                findViewById<TextView>(R.id.profileNameText).text = user.name
                findViewById<TextView>(R.id.profileEmailText).text = user.email
                findViewById<TextView>(R.id.profilePhoneText).text = user.phone
                findViewById<TextView>(R.id.manageProfileText).setOnClickListener {
                    callback.onManageClicked()
                }
            }
        }
    }

    class AddAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(callback: ProfileCallback) {
            itemView.apply {
                findViewById<Button>(R.id.addNewAddressButton).setOnClickListener { callback.onAddClicked() }
                // The label is read from PKPrefs on every bind. A sort option other than these two
                // leaves the button's text as it already is.
                when (PKPrefs.getAddressSortOrder()) {
                    AddressRepository.SortingOptions.AtoZ -> findViewById<Button>(R.id.sortAddressesButton).text = "A to Z ⌄"
                    AddressRepository.SortingOptions.ZtoA -> findViewById<Button>(R.id.sortAddressesButton).text = "Z to A ⌄"
                    else -> {}
                }
                // The sort button only calls showSortingDialog and opens nothing here.
                findViewById<Button>(R.id.sortAddressesButton).setOnClickListener { callback.showSortingDialog() }
            }
        }
    }

    class DefaultAddressViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(address: PKAddress, callback: ProfileCallback) {
            itemView.apply {
                findViewById<TextView>(R.id.defaultAddressNameText).text = address.name
                findViewById<TextView>(R.id.defaultAddressText).text = address.displayAddress()
                // A tap anywhere on the row passes the bound address to the callback.
                setOnClickListener { callback.onAddressSelected(address) }
            }
        }
    }

    class AddressViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(address: PKAddress, callback: ProfileCallback) {
            itemView.apply {
                findViewById<TextView>(R.id.addressNameText).text = address.name
                findViewById<TextView>(R.id.addressText).text = address.displayAddress()
                setOnClickListener { callback.onAddressSelected(address) }
            }
        }
    }
}
