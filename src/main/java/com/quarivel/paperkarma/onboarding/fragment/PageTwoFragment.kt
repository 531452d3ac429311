/*
 * Second onboarding page: it inflates its layout and, when its next button is tapped, asks the
 * host activity to switch the pager to page index 2. The host is reached only through
 * ViewPagerSwipeFragmentListener, which is held from attach to detach.
 */
package com.quarivel.paperkarma.onboarding.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.onboarding.ViewPagerSwipeFragmentListener

class PageTwoFragment : Fragment() {

    private var rootView: View? = null

    /**
     * Set only if the host activity implements the interface; otherwise it stays null and next
     * taps do nothing.
     */
    private var listener: ViewPagerSwipeFragmentListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is ViewPagerSwipeFragmentListener) {

            listener = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        // The inflated view is kept in the field, so later onCreateView calls on this instance
        // return the same view instead of inflating again.
        if (rootView == null) {

            rootView = inflater.inflate(R.layout.page_onboarding_two, container, false)
        }

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onDetach() {
        super.onDetach()

        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.nextButton).setOnClickListener { onNextClicked(it) }
    }

    private fun onNextClicked(view: View) {

        listener?.selectPage(nextPageIndex)
    }

    companion object {

        fun create(): PageTwoFragment = PageTwoFragment()

        private val nextPageIndex = 2
    }
}
