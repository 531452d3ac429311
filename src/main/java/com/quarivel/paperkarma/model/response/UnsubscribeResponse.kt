/*
 * Response wrapper that carries one PKUnsubscribe in its mutable unsubscribe field.
 */
package com.quarivel.paperkarma.model.response

import com.quarivel.paperkarma.model.PKUnsubscribe

data class UnsubscribeResponse(
    var unsubscribe : PKUnsubscribe
)
