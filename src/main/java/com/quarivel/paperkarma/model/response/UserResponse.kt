/*
 * Response wrapper that carries one PKUser in its read-only user field.
 */
package com.quarivel.paperkarma.model.response

import com.quarivel.paperkarma.model.PKUser

data class UserResponse(
    val user: PKUser,
)
