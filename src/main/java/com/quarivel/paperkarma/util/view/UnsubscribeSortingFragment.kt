/*
 * Shows a sorting panel for the unsubscribe list and passes taps on to the hosting activity. After
 * the view exists, setupListeners marks the option stored in PKPrefs and wires each row to a
 * SortingInterface callback. The fragment keeps no selection of its own, so the activity decides
 * what a choice does.
 */
package com.quarivel.paperkarma.util.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.repository.UnsubscribeRepository
import com.quarivel.paperkarma.util.PKPrefs

class UnsubscribeSortingFragment : Fragment() {

    /**
     * Holds the inflated layout, so onCreateView returns this same instance on later calls instead
     * of inflating again.
     */
    private var rootView: View? = null

    // Marks the currently selected sort option with a check mark
    private fun updateSortLabel(options: UnsubscribeRepository.SortingOptions) {
        // Only the chosen row's label is rewritten, and the other rows keep their layout text. Any
        // option not listed here adds no check mark.
        when (options) {
            UnsubscribeRepository.SortingOptions.NewestUpdate -> {
                requireView().findViewById<TextView>(R.id.newestUpdate).text = "Newest Update ✔️"
            }
            UnsubscribeRepository.SortingOptions.OldestUpdate -> {
                requireView().findViewById<TextView>(R.id.oldestUpdate).text = "Oldest Update ✔️"
            }
            UnsubscribeRepository.SortingOptions.AtoZ -> {
                requireView().findViewById<TextView>(R.id.nameAtoZ).text = "Name (A to Z) ✔️"
            }
            UnsubscribeRepository.SortingOptions.ZtoA -> {
                requireView().findViewById<TextView>(R.id.nameZtoA).text = "Name (Z to A) ✔️"
            }
            else -> {
            }

        }
    }

    private fun setupListeners() {
        // Runs before the listeners are attached, so the panel opens with the stored choice
        // already marked.
        updateSortLabel(PKPrefs.getUnsubscribeSortingOption())
        // A tap reaches the activity only if it implements SortingInterface; otherwise the as?
        // cast yields null and the tap does nothing. The check mark is not moved here.
        requireView().findViewById<TextView>(R.id.newestUpdate).setOnClickListener {
            (activity as? SortingInterface)?.onSortSelected(UnsubscribeRepository.SortingOptions.NewestUpdate)
        }

        requireView().findViewById<TextView>(R.id.oldestUpdate).setOnClickListener {
            (activity as? SortingInterface)?.onSortSelected(UnsubscribeRepository.SortingOptions.OldestUpdate)
        }

        requireView().findViewById<TextView>(R.id.nameAtoZ).setOnClickListener {
            (activity as? SortingInterface)?.onSortSelected(UnsubscribeRepository.SortingOptions.AtoZ)
        }

        requireView().findViewById<TextView>(R.id.nameZtoA).setOnClickListener {
            (activity as? SortingInterface)?.onSortSelected(UnsubscribeRepository.SortingOptions.ZtoA)
        }

        // Only asks the host to dismiss, because the fragment does not remove itself.
        requireView().findViewById<TextView>(R.id.closeSorting).setOnClickListener {
            (activity as? SortingInterface)?.onDismissRequested()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        if (rootView == null)
        rootView = inflater.inflate(R.layout.fragment_sorting_dialog, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Called here rather than in onCreateView because setupListeners uses requireView.
        setupListeners()
    }
}
