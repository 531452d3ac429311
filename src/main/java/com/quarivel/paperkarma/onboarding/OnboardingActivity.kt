/*
 * Hosts the four-page onboarding pager. onCreate inflates the layout and, when an auth token
 * exists, starts home in a fresh task. It then wires the skip button and builds the pager. Pages
 * are added to SwipePagerAdapter in display order, and getLastPageIndex must stay equal to the
 * last index, because both the skip handler and the page-change listener use it to decide when the
 * skip button is hidden. Page fragments move the pager through selectPage.
 */
package com.quarivel.paperkarma.onboarding

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.api.shared.APIUtils
import com.quarivel.paperkarma.home.HomeActivity
import com.quarivel.paperkarma.onboarding.adapter.SwipePagerAdapter
import com.quarivel.paperkarma.onboarding.fragment.PageFourFragment
import com.quarivel.paperkarma.onboarding.fragment.PageOneFragment
import com.quarivel.paperkarma.onboarding.fragment.PageThreeFragment
import com.quarivel.paperkarma.onboarding.fragment.PageTwoFragment

class OnboardingActivity : AppCompatActivity(), ViewPagerSwipeFragmentListener
{
    // Assigned in setupPager, which setupViews calls before any click can reach the skip handler
    // that reads it.
    private lateinit var pagerAdapter: SwipePagerAdapter

    private fun setupViews()
    {
        // Skip onboarding
        findViewById<Button>(R.id.skipButton).setOnClickListener {
            val viewPager = findViewById<ViewPager>(R.id.viewPager)
            // Jumps with animation to index 3, the PageFourFragment page.
            viewPager.setCurrentItem(getLastPageIndex(), true)
            findViewById<Button>(R.id.skipButton).visibility = View.INVISIBLE
            // getItem returns the instance added in setupPager. The as? cast gives null if that
            // page is not a PageFourFragment, and then no welcome text is shown.
            val fragment = pagerAdapter.getItem(getLastPageIndex()) as? PageFourFragment
            fragment?.showWelcomeText()
        }

        setupPager()
    }

    private fun setupPager()
    {
        // The order of the addFragment calls sets page positions 0 to 3, and the next indexes in
        // PageOneFragment and PageThreeFragment, as well as getLastPageIndex, depend on it.
        pagerAdapter = SwipePagerAdapter(supportFragmentManager)
        pagerAdapter.addFragment(PageOneFragment.newInstance())
        pagerAdapter.addFragment(PageTwoFragment.create())
        pagerAdapter.addFragment(PageThreeFragment.newInstance())
        pagerAdapter.addFragment(PageFourFragment.newInstance())

        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.setAdapter(pagerAdapter)

        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
                // nothing
            }

            override fun onPageSelected(position: Int) {

                // make sure the button is invisble when swiping to the last page
                if (position < getLastPageIndex()) {
                    findViewById<Button>(R.id.skipButton).visibility = View.VISIBLE
                }
                else {
                    findViewById<Button>(R.id.skipButton).visibility = View.INVISIBLE
                }
            }

            override fun onPageScrollStateChanged(state: Int)
            {
                // nothing
            }
        })
    }

    /**
     * Lifecycle.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        // if we are logged in, open home in a fresh task so the back button doesn't
        // bring the user back to the onboarding flow
        if (APIUtils.hasAuthToken()) {
            var intent = Intent(this, HomeActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }
        setupViews()
    }

    companion object {
        /**
         * Index of PageFourFragment, the fourth of the four pages added in setupPager.
         */
        fun getLastPageIndex() = 3
    }

    // Called by page fragments that captured this activity in onAttach; the smooth scroll also
    // fires onPageSelected, which updates the skip button.
    override fun selectPage(position: Int) {
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        viewPager.setCurrentItem(position, true)
    }
}
