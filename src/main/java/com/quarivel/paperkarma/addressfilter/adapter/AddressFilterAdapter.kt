/*
 * Shows PKAddress rows in a RecyclerView and forwards a row tap to an AddressFilterCallback. It
 * mutates the ArrayList it was given in place through clearItems and addItems. Neither method
 * notifies the RecyclerView, so callers must call notifyDataSetChanged afterwards, as the activity
 * does.
 */
package com.quarivel.paperkarma.addressfilter.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.addressfilter.AddressFilterCallback
import com.quarivel.paperkarma.model.PKAddress
import kotlinx.android.synthetic.main.user_profile_address_view.view.*

class AddressFilterAdapter(private val context: Context,
                           private val items: ArrayList<PKAddress>,
                           private val callback: AddressFilterCallback) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {

        return items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return AddressViewHolder(
            inflateItem(
                R.layout.user_profile_address_view,
                parent
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as AddressViewHolder).bind(items[position], callback)
    }

    private fun inflateItem(layout: Int, group: ViewGroup): View {
        // Passing the parent applies its layout params. attachToRoot is false because RecyclerView
        // attaches the row itself.
        return LayoutInflater.from(group.context).inflate(layout, group, false)
    }

    fun addItems(newData: List<PKAddress>) {
        items.addAll(newData)

    }

    fun clearItems() {
        items.clear()
    }

    class AddressViewHolder(itemView: View) :  RecyclerView.ViewHolder(itemView) {
        fun bind(address: PKAddress, callback: AddressFilterCallback) {
            itemView.addressNameText.text = address.name
            itemView.addressText.text = address.displayAddress()
            // The listener is replaced on every bind, so a recycled row reports the address it
            // currently shows.
            itemView.setOnClickListener {
                onItemClick(callback, address, it)
            }
        }

        private fun onItemClick(callback: AddressFilterCallback, address: PKAddress, view: View) {
            callback.onAddressSelected(address)

        }
    }
}
