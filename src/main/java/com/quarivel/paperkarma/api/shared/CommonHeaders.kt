package com.quarivel.paperkarma.api.shared

import com.quarivel.paperkarma.util.Helper

class CommonHeaders {
    companion object {
        val acceptHeaders = hashMapOf(
            "Accept" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )

        /**
         * formPostHeaders and formUrlEncodedHeaders hold the same entries as this map.
         */
        val formHeaders = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        val jsonHeaders = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )

        val formPostHeaders = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        val formUrlEncodedHeaders = hashMapOf(
            "Accept" to "application/json",
            "Content-Type" to "application/x-www-form-urlencoded",
            "User-Agent" to Helper.getUserAgent()
        )

        val acceptUserAgentHeaders = hashMapOf(
            "Accept" to "application/json",
            "User-Agent" to Helper.getUserAgent()
        )
    }
}
