/*
 * Data holder with one message string and value-based equality.
 */
package com.quarivel.paperkarma.model.response

data class ResetLoginResponse (var message: String)
