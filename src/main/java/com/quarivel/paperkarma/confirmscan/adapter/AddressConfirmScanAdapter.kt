/*
 * Supplies one ViewPager page per PKAddress, inflating a name-and-address view for each position
 * and removing it when the pager discards it. The list is held by reference, so setAddresses and
 * clearAddresses change what getCount and instantiateItem see, but the pager shows those changes
 * only after the caller notifies it.
 */
package com.quarivel.paperkarma.confirmscan.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress

class AddressConfirmScanAdapter(
        private val mContext: Context,
        private var mAddresses: ArrayList<PKAddress>): PagerAdapter() {

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun getCount(): Int {
        return mAddresses.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    /**
     * Returning POSITION_NONE makes the ViewPager treat every existing page as gone on each data
     * change, so all pages are rebuilt from the current list rather than kept at their old
     * positions.
     */
    override fun getItemPosition(obj: Any): Int {
        return PagerAdapter.POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {

        // Inflated with attachToRoot false and added by hand below, so the same view is both in
        // the container and returned as the key that isViewFromObject compares by identity.
        val itemView = LayoutInflater.from(mContext).inflate(R.layout.item_view_pager_address, container,false) as ViewGroup

        val txtName = itemView.findViewById<TextView>(R.id.txt_name)
        val txtAddress = itemView.findViewById<TextView>(R.id.txt_address)

        val address = mAddresses.get(position)
        txtName.text = address.name
        txtAddress.text = address.displayAddress()

        container.addView(itemView)

        return itemView
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes the caller makes to it show up
     * here.
     */
    fun setAddresses(newData: ArrayList<PKAddress>) {
        mAddresses = newData
    }

    /**
     * Empties the held list in place, which also empties it for whoever passed it to the
     * constructor or to setAddresses.
     */
    fun clearAddresses() {
        mAddresses.clear()
    }
}
