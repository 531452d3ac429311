/*
 * Supplies onboarding pages to a ViewPager from a list filled through addFragment. List order is
 * page order, getItem returns the stored instance itself, and any position passed in must be below
 * getCount.
 */
package com.quarivel.paperkarma.onboarding.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

class SwipePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm)
{
    private val fragments: MutableList<Fragment> = ArrayList()

    override fun getCount(): Int {
        return fragments.size
    }

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    fun addFragment(fragment: Fragment) {
        fragments.add(fragment)
    }
}
