/*
 * Pairs a PKUnsubscribe with a Vote in one mutable holder.
 */
package com.quarivel.paperkarma.model.response

import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.Vote

class UnsubscribeDetailsResponse (var unsubscribe: PKUnsubscribe, var vote: Vote) { }
