package com.quarivel.paperkarma.util.presentation

/**
 * Implementations are given a delegate to report to, and drop it again in detachDelegate.
 */
interface LifeCycleAware {
    fun setDelegate(delegate: PresentationDataDelegate)
    fun detachDelegate()
}
