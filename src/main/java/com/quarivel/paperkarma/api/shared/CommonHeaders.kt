/*
 * Builds header maps for the Retrofit @HeaderMap parameters. Each map pairs Accept:
 * application/json with a User-Agent from Helper, and some add a form or JSON Content-Type. Every
 * call returns a new HashMap, so a caller may add entries such as a token without changing maps
 * handed to others.
 */
package com.quarivel.paperkarma.api.shared

import com.quarivel.paperkarma.util.Helper

class CommonHeaders {
    companion object {
        fun getAcceptHeaders() = hashMapOf(
            "Accept" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )

        /**
         * Same entries as getFormPostHeaders and getFormUrlEncodedHeaders, while getAcceptHeaders
         * and getAcceptUserAgentHeaders also match each other.
         */
        fun getFormHeaders() = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        fun getJsonHeaders() = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )

        fun getFormPostHeaders() = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        fun getFormUrlEncodedHeaders() = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        fun getAcceptUserAgentHeaders() = hashMapOf(
            "Accept" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )
    }
}
