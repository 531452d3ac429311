/*
 * RecyclerView adapter that lists Match entries as single text rows. Clicking a row forwards its
 * Match to selectionListener. Until a listener is assigned, the default ignores clicks.
 */
package com.quarivel.paperkarma.selectcompanymanual

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.Match

class SelectCompanyAdapter(private var data: ArrayList<Match> = arrayListOf()) : RecyclerView.Adapter<SelectCompanyAdapter.CompanyViewHolder>() {

  var selectionListener: SelectCompanyListener = SelectCompanyListener.noOpListener

  override fun onBindViewHolder(holder: CompanyViewHolder, position: Int) {
    // The listener is captured at bind time, so rows bound before selectionListener is replaced
    // keep calling the old one.
    holder.bind(data[position], selectionListener)
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CompanyViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.select_company_item_layout, parent, false)
    return CompanyViewHolder(view)
  }

  fun updateMatches(matches: ArrayList<Match>) {
    // Replaces the backing list by reference; getItemCount and onBindViewHolder read from the new
    // list afterwards.
    data = matches
  }

  override fun getItemCount(): Int {
    return data.size
  }

  class CompanyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    fun bind(match: Match, selectionListener: SelectCompanyListener) {
      // The same view holds the text and receives the click, so the whole text area selects the
      // match.
      itemView.findViewById<TextView>(R.id.company_item_text).text = match.text
      itemView.findViewById<TextView>(R.id.company_item_text).setOnClickListener {
        selectionListener.onCompanySelected(match)
      }
    }
  }

  interface SelectCompanyListener {
    fun onCompanySelected(match: Match)

    companion object {
      // Shared default so that selectionListener always has a target; its callback does nothing.
      val noOpListener = object : SelectCompanyListener {
        override fun onCompanySelected(match: Match) {
        }
      }
    }
  }
}
