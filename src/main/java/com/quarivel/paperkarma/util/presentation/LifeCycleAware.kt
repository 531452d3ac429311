package com.quarivel.paperkarma.util.presentation

/**
 * Implementations are given a delegate to report to, and a start entry point.
 */
interface LifeCycleAware {
    fun setDelegate(delegate: PresentationDataDelegate)
    fun start()
}
