/*
 * Lets a view send up or down vote taps to its host.
 */
package com.quarivel.paperkarma.requestdetails

interface VoteCallback {

    fun voteDown()

    fun voteUp()

}
