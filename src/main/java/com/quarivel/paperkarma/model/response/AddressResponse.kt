/*
 * Gson maps the JSON "address" key onto a PKAddress field.
 */
package com.quarivel.paperkarma.model.response

import com.google.gson.annotations.SerializedName
import com.quarivel.paperkarma.model.PKAddress

data class AddressResponse (
        @SerializedName("address")
        var address: PKAddress
)
