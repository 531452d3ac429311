/*
 * Poll result read by Gson: an optional user, a count from significant_event_count and a version
 * string from current_version_android.
 */
package com.quarivel.paperkarma.model.response

import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.model.PKUser

data class PollResponse(
        var user: PKUser?,
        @SerializedName("significant_event_count")
        var significantEventCount: Int?,
        @SerializedName("current_version_android")
        var currentVersionAndroid: String?
        )
