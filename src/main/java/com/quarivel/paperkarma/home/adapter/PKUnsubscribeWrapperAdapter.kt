/*
 * Feeds a RecyclerView with one header row followed by one row per PKUnsubscribeWrapper, so every
 * item sits at its list index plus one. The header shows the archived count and the sort option
 * stored in PKPrefs. Each item row shows data from the wrapper's first entry, plus a second
 * thumbnail when the wrapper has more than one entry. Taps and long presses on both row types go
 * to the HomeRecyclerCallback given to the constructor. addItems, clearItems and setArchivedCount
 * only change state and never notify the adapter, so the caller must call a notify method
 * afterwards.
 */
package com.quarivel.paperkarma.home.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.home.HomeRecyclerCallback
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.repository.UnsubscribeRepository.SortingOptions
import com.quarivel.paperkarma.util.DateHelper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.presentation.UIUtils
import kotlinx.android.synthetic.main.item_recycler_archived_header.view.*
import kotlinx.android.synthetic.main.item_recycler_unsubscribe_wrapper.view.*

class PKUnsubscribeWrapperAdapter
(
    private var context: Context,
    private var items: ArrayList<PKUnsubscribeWrapper>,
    private var callback: HomeRecyclerCallback,
    private var archivedButtonHidden: Boolean = false) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // onCreateViewHolder compares against these two values, and getItemViewType returns one of
    // them.
    private val archivedViewType = 0
    private val unsubscribeViewType = 1

    // Shown in the header text. It stays 0 until setArchivedCount is called and only appears on
    // screen once the header is bound again.
    private var archivedCount = 0

    // Appends to the same ArrayList passed to the constructor, so the caller's list changes too;
    // no change is announced to the RecyclerView.
    fun addItems(newItems: List<PKUnsubscribeWrapper>) {
        this.items.addAll(newItems)
    }

    // Leaves only the header row, because getItemCount still adds one for it.
    fun clearItems() {
        this.items.clear()
    }

    fun setArchivedCount(newCount: Int) {
        this.archivedCount = newCount
    }

    // Position 0 is the archived/sort header, the items follow it.
    override fun getItemCount(): Int = items.size + 1
    // Every position except 0 is an item row.
    override fun getItemViewType(position: Int) = if (position == 0) archivedViewType else unsubscribeViewType

    // The casts rely on getItemViewType giving position 0 the header holder. Items shift by one:
    // position 1 binds items[0], and position items.size binds the last item.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            (holder as ArchivedViewHolder).bind(archivedCount, callback, archivedButtonHidden)
        } else {
            (holder as UnsubscribeViewHolder).bind(items[position - 1], callback)
        }
    }

    // A viewType other than the two known values also gets an item row.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(this.context)
        if (viewType == archivedViewType) {
            val view = inflater.inflate(R.layout.item_recycler_archived_header, parent, false)
            return ArchivedViewHolder(view)
        } else if (viewType == unsubscribeViewType) {
            val view = inflater.inflate(R.layout.item_recycler_unsubscribe_wrapper, parent, false)
            return UnsubscribeViewHolder(view)
        }
        val view = inflater.inflate(R.layout.item_recycler_unsubscribe_wrapper, parent, false)
        return UnsubscribeViewHolder(view)
    }

    class UnsubscribeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private fun notifyWrapperClicked(
            callback: HomeRecyclerCallback,
            wrapper: PKUnsubscribeWrapper,
            view: View
        ) {
            callback.onRequestClick(wrapper)
        }

        private fun notifyWrapperLongClicked(
            callback: HomeRecyclerCallback,
            wrapper: PKUnsubscribeWrapper,
            view: View
        ): Boolean {
            callback.onRequestDelete(wrapper)
            return true
        }

        /**
         * wrapper.items must not be empty, because first() throws NoSuchElementException on an
         * empty list.
         */
        fun bind(wrapper: PKUnsubscribeWrapper, callback: HomeRecyclerCallback) {
            val unsubscribe = wrapper.items.first()
            unsubscribe.mailerName.let {
                // Both a null and an empty mailer name fall back to the no_mailer string.
                if (it.isNullOrEmpty()) {
                    itemView.mailerNameTV.text =
                        itemView.context.getString(R.string.no_mailer)
                } else {
                    itemView.mailerNameTV.text = it
                }
            }

            // centerCrop fills the view, and DiskCacheStrategy.ALL lets Glide keep both the source
            // and the transformed image on disk.
            val options = RequestOptions()
                    .centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
            Glide.with(itemView.context)
                    .load(unsubscribe.thumbUrl)
                    .apply(options)
                    .into(itemView.thumbIV)

            // With two or more entries the second entry fills the extra thumbnail; any entries
            // after the second are not shown.
            if (wrapper.items.size > 1) {
                itemView.secondThumbIV.visibility = View.VISIBLE
                val anotherUnsubscribe = wrapper.items[1]
                val options = RequestOptions()
                        .centerCrop()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                Glide.with(itemView.context)
                        .load(anotherUnsubscribe.thumbUrl)
                        .apply(options)
                        .into(itemView.secondThumbIV)
            } else {
                // INVISIBLE keeps the view's space, so rows with one entry keep the same layout.
                // Setting it here also clears a second thumbnail left on a recycled holder.
                itemView.secondThumbIV.visibility = View.INVISIBLE
            }

            itemView.updatedAtTV.text = "\u21bb " + DateHelper.getDateFormat().format(unsubscribe.updatedAt)

            UIUtils.applyState(
                itemView.context,
                itemView.stateLL,
                itemView.stateCircleIV,
                itemView.stateTextTV,
                unsubscribe.state
            )

            // Listeners are set again on every bind so a recycled holder reports its current
            // wrapper, not the one it showed before.
            itemView.setOnClickListener { notifyWrapperClicked(callback, wrapper, it) }
            // Returning true consumes the long press, so no click follows it.
            itemView.setOnLongClickListener { notifyWrapperLongClicked(callback, wrapper, it) }
        }

    }

    class ArchivedViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private fun notifyArchiveClicked(callback: HomeRecyclerCallback, view: View) {
            callback.onArchivedRequestsClick()
        }

        private fun notifySortClicked(callback: HomeRecyclerCallback, view: View) {
            callback.onHeaderAction()
        }

        /**
         * When isHidden is true the button is made INVISIBLE, keeping its space, and gets no
         * listener.
         */
        fun bind(archivedCount: Int, callback: HomeRecyclerCallback, isHidden: Boolean) {
            if (isHidden) {
                itemView.archivedButton.visibility = View.INVISIBLE
            } else {
                itemView.archivedButton.text = "Archived ($archivedCount)"
                itemView.archivedButton.setOnClickListener { notifyArchiveClicked(callback, it) }
            }
            // The preference is read on every bind, so the label follows the stored option. A
            // value outside the four listed options leaves the label as it was.
            when (PKPrefs.getUnsubscribeSortingOption()) {
                SortingOptions.NewestUpdate -> {
                    itemView.sortButton.text = "Newest \u2304"
                }
                SortingOptions.OldestUpdate -> {
                    itemView.sortButton.text = "Oldest \u2304"
                }
                SortingOptions.AtoZ -> {
                    itemView.sortButton.text = "A to Z \u2304"
                }
                SortingOptions.ZtoA -> {
                    itemView.sortButton.text = "Z to A \u2304"
                }
                else -> {}
            }
            itemView.sortButton.setOnClickListener { notifySortClicked(callback, it) }
        }
    }
}
