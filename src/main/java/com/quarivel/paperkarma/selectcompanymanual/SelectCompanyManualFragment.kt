/*
 * Shows a list of preset company matches passed in through the fragment arguments and hands the
 * tapped one back to the hosting activity. newInstance packs the list into a Bundle, and
 * onViewCreated reads it back and builds the RecyclerView and adapter. onCreateView stores the
 * host, which must be a SelectCompanyManualActivity. Views are looked up through a per-fragment
 * cache that onDestroyView empties.
 */
package com.quarivel.paperkarma.selectcompanymanual

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.Match

class SelectCompanyManualFragment : Fragment() {
    companion object {

        /**
         * The key must match the one onViewCreated checks; otherwise the fragment shows an empty
         * list.
         */
        fun newInstance(matches: ArrayList<Match>): SelectCompanyManualFragment {
            val fragment = SelectCompanyManualFragment()

            val bundle = Bundle()
            bundle.putParcelableArrayList(
                "default_matches_extras_key",
                matches
            )
            fragment.arguments = bundle
            return fragment
        }
    }

    private lateinit var parentActivity: SelectCompanyManualActivity

    /**
     * A null list becomes an empty one, so the adapter always gets a list; a tap finishes the host
     * activity with FROM_DEFAULT_LIST.
     */
    private fun setupMatchList(list: ArrayList<Match>?) {
        (findCachedView(R.id.defaultMatchesRecyclerView) as RecyclerView).layoutManager =
            LinearLayoutManager((findCachedView(R.id.defaultMatchesRecyclerView) as RecyclerView).context)
        val adapter = SelectCompanyAdapter(list ?: arrayListOf())

        adapter.selectionListener = object : SelectCompanyAdapter.SelectCompanyListener {
            override fun onCompanySelected(match: Match) {
                parentActivity.finishWithSelection(
                    match,
                    CompanySelectionResult.ChooseCompany.FROM_DEFAULT_LIST
                )
            }
        }

        (findCachedView(R.id.defaultMatchesRecyclerView) as RecyclerView).adapter = adapter
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_company_manual, container, false)
        // The cast throws if the fragment is hosted by any other activity; it runs before
        // onViewCreated wires the tap listener that uses it.
        parentActivity = activity as SelectCompanyManualActivity
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Use empty array in case we don't have any items passed in through arguments
        val args = this.arguments
        // No arguments or no key gives an empty list; a stored key may still yield null, which
        // setupMatchList turns into an empty list.
        if (args != null) {
            var list: ArrayList<Match>? = arrayListOf()
            if (args.containsKey("default_matches_extras_key")) {
                list =
                    this.arguments?.getParcelableArrayList<Match>("default_matches_extras_key")
            }
            setupMatchList(list)
        } else {
            setupMatchList(arrayListOf())
        }
    }

    /**
     * Maps a view id to the view found for it in the current view hierarchy.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    fun clearViewCache() {
        viewCache.clear()
    }

    // Only views that were actually found are cached
    fun findCachedView(id: Int): View? {
        val cached = viewCache[id]
        if (cached != null) {
            return cached
        }
        // Returns null before the view exists or after it is destroyed, and a missing id is
        // searched again on each call.
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Without this, views from the destroyed hierarchy would be returned after the view is
        // recreated.
        clearViewCache()
    }
}
