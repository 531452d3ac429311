/*
 * Lets a page fragment ask its host activity to move the pager.
 */
package com.quarivel.paperkarma.onboarding

interface ViewPagerSwipeFragmentListener {
    fun selectPage(position: Int)
}
