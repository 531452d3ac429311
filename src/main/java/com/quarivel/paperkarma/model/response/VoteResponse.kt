/*
 * Response wrapper whose Vote is read from the JSON key user_signal through Gson's SerializedName
 * mapping.
 */
package com.quarivel.paperkarma.model.response

import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.model.Vote

data class VoteResponse(
    @SerializedName("user_signal")
    val userSignal: Vote
)
