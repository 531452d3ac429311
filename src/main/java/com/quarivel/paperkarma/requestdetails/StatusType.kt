/*
 * Maps each of three request states to a row background drawable, a circle icon drawable and a
 * label string. A caller picks a subclass and reads all three resources from the same instance.
 */
package com.quarivel.paperkarma.requestdetails

import com.quarivel.paperkarma.R

sealed class StatusType {

    /**
     * Returns a drawable resource id, not a resolved drawable; the caller must load it.
     */
    abstract fun getRowBackground(): Int

    abstract fun getCircleIcon(): Int

    /**
     * Returns a string resource id, so the text follows the device locale when it is resolved.
     */
    abstract fun getLabel(): Int

    class Pending : StatusType() {
        override fun getRowBackground(): Int {
            return R.drawable.rectangle_unsub_item_pending
        }

        override fun getCircleIcon(): Int {
            return R.drawable.circle_pending
        }

        override fun getLabel(): Int {
            return R.string.state_pending
        }
    }

    class Succeeded : StatusType() {
        override fun getRowBackground(): Int {
            return R.drawable.rectangle_unsub_item_success
        }

        override fun getCircleIcon(): Int {
            return R.drawable.circle_success
        }

        override fun getLabel(): Int {
            return R.string.state_succeeded
        }
    }

    class Failed : StatusType() {
        override fun getRowBackground(): Int {
            return R.drawable.rectangle_unsub_item_failed
        }

        override fun getCircleIcon(): Int {
            return R.drawable.circle_failed
        }

        override fun getLabel(): Int {
            return R.string.state_failure
        }
    }

    companion object

}
