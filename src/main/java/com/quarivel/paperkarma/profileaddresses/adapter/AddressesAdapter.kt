/*
 * Drives a RecyclerView that lists a user's saved addresses. It uses three row kinds: a header
 * with the first (default) address, a fixed row for adding and sorting, then the remaining
 * addresses. Positions map onto the backing list with an offset of one. With three addresses,
 * getItemCount gives 4: position 0 shows addresses[0], position 1 is the add row, and positions 2
 * and 3 show addresses[1] and addresses[2]. Each view holder gets the same
 * ProfileAddressesCallback, so edit, add and sort taps all go back to the screen that owns the
 * adapter.
 */
package com.quarivel.paperkarma.profileaddresses.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.profileaddresses.ProfileAddressesCallback
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.util.PKPrefs

/**
 * The list passed in is the one the adapter reads at bind time, so changes to it show up in later
 * binds.
 */
class AddressesAdapter(
    private var addresses: MutableList<PKAddress>,
    private val callback: ProfileAddressesCallback
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var headerViewType        = 0
    private val invalidPosition       = -1
    private val addAddressViewType    = 2
    private val addressViewType       = 3

    /**
     * The add row always sits at position 1, right under the header, whatever the list holds.
     */
    private fun addAddressPosition() = 1

    /**
     * Refills the same list object in place, so the first of the new items becomes the header's
     * default address. Inside run, clearItems resolves to this adapter's method and addAll to the
     * list's.
     */
    fun replaceAddresses(items: List<PKAddress>) {
        addresses.run {
            clearItems()
            addAll(items)
        }
    }

    private fun clearItems() {
        addresses.clear()
    }

    private fun inflateView(layout: Int, parent: ViewGroup): View =
        LayoutInflater.from(parent.context).inflate(layout, parent, false)

    // The header and the add-address row are always shown; the first address is the header.
    override fun getItemCount(): Int =
        if (addresses.size == 0  || addresses.size == 1)
            /**
             * Even with no addresses, two rows are returned so the header (in its no-address
             * state) and the add row still appear.
             */
            2
        else
            addresses.size + 1

    override fun getItemViewType(position: Int): Int =
        when (position) {
            0 -> headerViewType
            addAddressPosition() -> addAddressViewType
            else -> addressViewType
        }

    /**
     * Address rows read addresses[position - 1] because position 1 is taken by the add row, so
     * position 2 maps to addresses[1].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        getItemViewType(position).run {
            when (this) {
                // With an empty list, the header shows the no-address text instead of indexing
                // addresses[0].
                headerViewType ->
                    if (addresses.size > 0)
                        (holder as HeaderViewHolder).bind(addresses[0], callback)
                    else
                        (holder as HeaderViewHolder).bindNoAddress()
                addressViewType ->
                    (holder as AddressViewHolder).bind(addresses[position - 1], callback)
                addAddressViewType ->
                    (holder as AddAddressViewHolder).bind(callback)
                else -> {
                }
            }
        }

    /**
     * Any view type other than the header and add-row types gets an address row layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        viewType.run {
            when (this) {
                headerViewType ->
                    HeaderViewHolder(inflateView(R.layout.profile_addresses_header_view, parent))
                addAddressViewType ->
                    AddAddressViewHolder(inflateView(R.layout.user_profile_add_new_address_view, parent))
                else ->
                    AddressViewHolder(inflateView(R.layout.user_profile_address_view, parent))
            }
        }

    /**
     * The header is reused between both of its states, so each bind sets every field it uses.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(defaultAddress: PKAddress, callback: ProfileAddressesCallback) =
            itemView.run {
                findViewById<TextView>(R.id.defaultAddressName)
                    .text = defaultAddress.name

                findViewById<TextView>(R.id.defaultAddressLine1)
                    .text = defaultAddress.address1

                // An address without a second line hides it, so the header shows no blank line.
                findViewById<TextView>(R.id.defaultAddressLine2)
                    .run {
                        text = defaultAddress.address2
                        visibility = if (text.isEmpty()) View.GONE else View.VISIBLE
                    }

                // Joins city, state and postal code with ", " between each, e.g. "Austin", "TX",
                // "78701" becomes "Austin, TX, 78701".
                findViewById<TextView>(R.id.defaultAddressCityStateZip)
                    .text = StringBuilder()
                    .append(defaultAddress.city)
                    .append(", ")
                    .append(defaultAddress.state)
                    .append(", ")
                    .append(defaultAddress.postalCode)
                    .toString()

                findViewById<TextView>(R.id.editDefaultAddress)
                    .run {
                        // Visibility is set back to VISIBLE because bindNoAddress hides this view
                        // on the same holder.
                        visibility = View.VISIBLE
                        setOnClickListener { view ->
                            callback.onEditAddress(defaultAddress)
                        }
                    }
            }

        /**
         * Blanks each address line so a reused header shows no old address. The edit link is made
         * INVISIBLE, which keeps its space in the layout, unlike GONE.
         */
        fun bindNoAddress() {
            itemView.run {
                findViewById<TextView>(R.id.defaultAddressName)
                    .text = "No address set. Please add an address."
                findViewById<TextView>(R.id.defaultAddressLine1)
                    .text = ""
                findViewById<TextView>(R.id.defaultAddressLine2)
                    .text = ""
                findViewById<TextView>(R.id.defaultAddressCityStateZip)
                    .text = ""
                findViewById<TextView>(R.id.editDefaultAddress)
                    .run {
                        visibility = View.INVISIBLE
                    }
            }
        }
    }

    class AddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(address: PKAddress, callback: ProfileAddressesCallback) =
            itemView.run {

                findViewById<TextView>(R.id.addressNameText).text =
                    address.name

                findViewById<TextView>(R.id.addressText).text =
                    address.displayAddress()

                // The whole row is the tap target for editing that address.
                setOnClickListener {
                    callback.onEditAddress(
                        address
                    )
                }
            }
    }

    class AddAddressViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(callback: ProfileAddressesCallback) =
            itemView.run {

                findViewById<Button>(R.id.addNewAddressButton)
                    .setOnClickListener { callback.onAddAddress() }

                // The sort button label follows the saved sort order. Any other option leaves the
                // button's text as it was.
                when (PKPrefs.getAddressSortOrder()) {
                    AddressRepository.SortingOptions.AtoZ ->
                        findViewById<Button>(R.id.sortAddressesButton).text =
                            "A to Z \u2304"

                    AddressRepository.SortingOptions.ZtoA ->
                        findViewById<Button>(R.id.sortAddressesButton).text =
                            "Z to A \u2304"

                    else -> {
                    }
                }

                findViewById<Button>(R.id.sortAddressesButton)
                    .setOnClickListener { callback.showSortingDialog() }
            }
    }
}
