/*
 * Third onboarding page; its next button asks the host activity, through
 * ViewPagerSwipeFragmentListener, to jump to index 3, the last page.
 */
package com.quarivel.paperkarma.onboarding.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.onboarding.ViewPagerSwipeFragmentListener

class PageThreeFragment : Fragment()
{
    companion object{
        /**
         * Equals getLastPageIndex, so the jump lands on PageFourFragment and onPageSelected hides
         * the skip button.
         */
        private val nextPageIndex = 3
        fun newInstance() = PageThreeFragment()
    }

    private var listener:ViewPagerSwipeFragmentListener? = null

    private var rootView:View? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement the interface leaves listener null, and the next button
        // then does nothing.
        if(context is ViewPagerSwipeFragmentListener){
            listener = context
        }
    }
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        // Reuses the view inflated earlier instead of inflating it again.
        rootView = rootView ?: inflater.inflate(R.layout.page_onboarding_three, container, false)
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.nextButton).setOnClickListener {
            listener?.let {
                it.selectPage(PageThreeFragment.nextPageIndex)
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment holds no reference to the activity after detaching.
        listener = null
    }
}
