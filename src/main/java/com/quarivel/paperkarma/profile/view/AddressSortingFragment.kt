/*
 * Provides the address sorting dialog as a fragment. It inflates its layout, marks the stored sort
 * order from PKPrefs with a check, and forwards each tap to the host activity through
 * AddressSortingInterface. It does not store the chosen order itself. If the host activity does
 * not implement the interface, taps are ignored.
 */
package com.quarivel.paperkarma.profile.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.repository.AddressRepository
import com.quarivel.paperkarma.util.PKPrefs

class AddressSortingFragment : Fragment() {

    /**
     * Inflated once and returned again on later onCreateView calls.
     */
    private var rootView: View? = null
    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Runs from onViewCreated, when getView is already set, so the lookups can find the views.
     * Each cast throws if its id is missing from the layout.
     */
    private fun setupViews() {
        updateSortingLabel(PKPrefs.getAddressSortOrder())
        (findCachedViewById(R.id.sortAtoZText) as TextView).setOnClickListener { (activity as? AddressSortingInterface)?.onSortingSelected(
            AddressRepository.SortingOptions.AtoZ) }
        (findCachedViewById(R.id.sortZtoAText) as TextView).setOnClickListener { (activity as? AddressSortingInterface)?.onSortingSelected(
            AddressRepository.SortingOptions.ZtoA) }
        (findCachedViewById(R.id.sortDismissText) as TextView).setOnClickListener { (activity as? AddressSortingInterface)?.onDismissRequested() }
    }

    private fun updateSortingLabel(option: AddressRepository.SortingOptions) {
        when (option) {
            // Only the current option gets the check mark. The other label keeps the text it has
            // in the layout.
            AddressRepository.SortingOptions.AtoZ -> (findCachedViewById(R.id.sortAtoZText) as TextView).text = "Name (A to Z) ✔️"
            AddressRepository.SortingOptions.ZtoA -> (findCachedViewById(R.id.sortZtoAText) as TextView).text = "Name (Z to A) ✔️"
            else -> {}
        }
    }

    // Looks up a view of the fragment's layout once and keeps it until the view is destroyed
    private fun findCachedViewById(id: Int): View? {
        viewCache[id]?.let { return it }
        // A failed lookup returns before anything is stored, so null is never cached and the
        // lookup is retried on the next call.
        val view = getView()?.findViewById<View>(id) ?: return null
        viewCache[id] = view
        return view
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_sorting_address_dialog, container, false)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops references to the destroyed view's children so the next view's lookups fill the
        // cache again.
        viewCache.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
