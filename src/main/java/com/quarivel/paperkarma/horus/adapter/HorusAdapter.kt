/*
 * Shows a list of Match items in a RecyclerView, one inflated row per item, and reports the Match
 * of a tapped row to a HorusCallback. The adapter stores the caller's ArrayList itself rather than
 * a copy, so addItems and clearItems change that same list. Neither of them tells RecyclerView
 * about the change, so the caller must request a refresh afterwards.
 */
package com.quarivel.paperkarma.horus.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.horus.HorusCallback
import com.quarivel.paperkarma.model.Match

class HorusAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private val context: Context;
    private val callback: HorusCallback;
    private val items: ArrayList<Match>;

    constructor(context: Context, data: ArrayList<Match>, callback: HorusCallback) {
        this.context = context;
        this.items = data;
        this.callback = callback;
    }

    fun addItems(newItems: List<Match>) {
        this.items.addAll(newItems);
    }

    fun clearItems() {
        this.items.clear();
    }

    override fun getItemCount(): Int {
        return this.items.size;
    }

    /**
     * The cast holds because onCreateViewHolder returns a HorusViewHolder for every viewType.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HorusViewHolder).bind(items.get(position), callback);
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so the row gets its layout params from it.
        val view = LayoutInflater.from(context).inflate(R.layout.item_recycler_horus, parent, false);
        return HorusViewHolder(view);
    }

    class HorusViewHolder: RecyclerView.ViewHolder{
        constructor(itemView: View): super(itemView);

        private fun dispatchClick(callback: HorusCallback, match: Match, view: View) {
            callback.onMatchSelected(match);
        }

        /**
         * This runs on every rebind and replaces the click listener each time, so a recycled row
         * never reports the Match it showed before.
         */
        fun bind(match: Match, callback: HorusCallback) {
            itemView.setOnClickListener { view ->
                dispatchClick(callback, match, view);
            };
            (itemView.findViewById<TextView>(R.id.I)).text = match.text;
        }
    }
}
