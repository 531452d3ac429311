/*
 * Lets the user search companies by name through SelectCompanyManualService and either pick a
 * result or submit the typed query as a new company. search marks a request as pending and records
 * the query; the service answers through the PresentationDataDelegate callbacks, which clear the
 * pending flag and refill the adapter. An empty result shows a no-results panel whose save button
 * carries the last query. The fragment is the service's delegate only between onResume and
 * onPause. Submitting a new name is gated by UnlockFeatureManager and by a US-ASCII check.
 */
package com.quarivel.paperkarma.selectcompanymanual

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.Match
import com.quarivel.paperkarma.service.selectcompanymanual.SelectCompanyManualService
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.subscriptions.UnlockFeatureManager
import java.nio.charset.Charset

class SelectCompanyManualSearchFragment : Fragment(), PresentationDataDelegate {
    companion object {
        fun newInstance(): SelectCompanyManualSearchFragment {
            return SelectCompanyManualSearchFragment()
        }
    }

    private lateinit var service: SelectCompanyManualService
    private lateinit var parentActivity: SelectCompanyManualActivity
    private lateinit var adapter: SelectCompanyAdapter
    /**
     * True from search until onDataReceived or onError; while true, row taps and submitSearch do
     * nothing.
     */
    private var isSearching: Boolean = false
    /**
     * Set only by search, so search must run before submitSearch or buildSaveButtonText reads it,
     * or Kotlin throws UninitializedPropertyAccessException.
     */
    private lateinit var lastQuery: String

    private fun setupRecyclerView() {
        (findCachedView(R.id.recyclerView) as RecyclerView).layoutManager = LinearLayoutManager(context)
        // Starts without matches; rows arrive later through updateMatches.
        adapter = SelectCompanyAdapter()

        adapter.selectionListener = object : SelectCompanyAdapter.SelectCompanyListener {
            override fun onCompanySelected(match: Match) {
                // Taps are ignored while a search is pending, so a row from the previous results
                // can't be chosen. onDataReceived and onError clear isSearching.
                if (!isSearching) {
                    parentActivity.finishWithSelection(
                        match,
                        CompanySelectionResult.ChooseCompany.FROM_SEARCH
                    )
                }
            }
        }

        (findCachedView(R.id.recyclerView) as RecyclerView).adapter = adapter
    }

    fun search(query: String) {
        // The flag is set before the service call, so taps are ignored from the moment a request
        // starts.
        isSearching = true
        lastQuery = query
        service.search(query)
    }

    fun submitSearch() {
        // Ignored while a search is pending, so the save button cannot submit a query whose
        // results have not arrived.
        if (!isSearching) {
            val subscriptions = UnlockFeatureManager

            // paywall
            if (!subscriptions.isLifetime() && (!subscriptions.hasAnySubscription() || subscriptions.hasMatchingPackagePrefix())) {
                // An indefinite snackbar stays until it is dismissed; the Close action has an
                // empty handler, and tapping it dismisses the bar.
                val snackbar =
                    Snackbar.make(findCachedView(R.id.recyclerView) as RecyclerView, getString(R.string.premium_feature_message), Snackbar.LENGTH_INDEFINITE).setAction(
                        "Close"
                    ) { }
                val textView =
                    snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                textView.maxLines = 7  // show multiple line
                snackbar.show()

            } else {

                // make sure the name only contains US-ASCII characters
                val match = Match(
                    lastQuery,
                    Match.UNDEFINED_SCORE,
                    Match.UNDEFINED_ID,
                    null,
                    null,
                    null,
                    false
                )

                // canEncode fails on any character outside US-ASCII: "Cafe" passes, "Café" fails
                // because of é.
                val charsetEncoder = Charset.forName("US-ASCII").newEncoder()
                if (charsetEncoder.canEncode(lastQuery)) {
                    parentActivity.finishWithSelection(
                        match,
                        CompanySelectionResult.ChooseCompany.FROM_NEW_COMPANY_ENTRY
                    )
                } else {

                    // Special Chars
                    val snackbar =
                        Snackbar.make(findCachedView(R.id.recyclerView) as RecyclerView, "Please use a name without special characters.", Snackbar.LENGTH_INDEFINITE).setAction(
                            "Close"
                        ) { }
                    val textView =
                        snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
                    textView.maxLines = 7  // show multiple line
                    snackbar.show()
                }
            }
        }
    }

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
        val found = view?.findViewById<View>(id) ?: return null
        viewCache[id] = found
        return found
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, so it survives the view being destroyed and
        // recreated.
        service = SelectCompanyManualService()
    }

    /**
     * Only an empty result enables the save button and labels it with the query.
     */
    private fun showNoResultsState() {
        setEmptyStateVisible(true)
        (findCachedView(R.id.saveButton) as Button).isEnabled = true
        (findCachedView(R.id.saveButton) as Button).text = buildSaveButtonText()
        (findCachedView(R.id.noResultLabel) as TextView).text = buildNoResultLabel()
    }

    private fun setEmptyStateVisible(visible: Boolean) {
        (findCachedView(R.id.noResultLayout) as LinearLayout).visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun buildNoResultLabel(): Spanned {
        val prefix = getString(R.string.select_company_manual_no_result_label_prefix)
        val suffix = getString(R.string.select_company_manual_no_result_label_sufix)
        return buildBoldLabel(prefix, suffix)
    }

    private fun buildBoldLabel(prefix: String, suffix: String): Spanned {
        val displayString = "$prefix $suffix"
        val displayStringEditable: Spannable = SpannableStringBuilder(displayString)
        // The bold span covers indices 0 up to prefix.length, so only the prefix is bold: prefix
        // "No" and suffix "results" give "No results" with "No" bold.
        displayStringEditable.setSpan(
            StyleSpan(Typeface.BOLD), 0, prefix.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        return displayStringEditable
    }

    private fun buildSaveButtonText(): String {
        val suffix = getString(R.string.select_company_manual_no_result_save_button_sufix)
        // Suffix "Save" and query "Acme" give "Save 'Acme'".
        return "$suffix '$lastQuery'"
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_select_company_manual_search, container, false)
        parentActivity = activity as SelectCompanyManualActivity
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    override fun onPause() {
        // Detached before super.onPause, so no callback reaches the fragment while it is paused.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The adapter must exist before any service callback calls updateMatches on it.
        setupRecyclerView()
        (findCachedView(R.id.saveButton) as Button).setOnClickListener {
            this@SelectCompanyManualSearchFragment.submitSearch()
        }
    }

    override fun onLoaded() {

    }

    /**
     * Only the list is cleared; the no-results panel keeps whatever visibility it had.
     */
    override fun onError(error: PKError) {
        isSearching = false
        // show an empty list
        adapter.updateMatches(ArrayList<Match>())
        adapter.notifyDataSetChanged()
    }

    override fun onDataReceived(data: Any?) {
        isSearching = false
        // The cast expects a List of Match from the service.
        val foundList = data as List<Match>

        if (foundList.isEmpty()) {
            showNoResultsState()
        } else {
            setEmptyStateVisible(false)
        }

        // The results are copied into a new ArrayList before being handed to the adapter, which is
        // then told to redraw every row.
        adapter.updateMatches(ArrayList<Match>(foundList))
        adapter.notifyDataSetChanged()
    }
}
