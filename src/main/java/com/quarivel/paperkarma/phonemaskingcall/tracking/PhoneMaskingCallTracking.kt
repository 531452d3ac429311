/*
 * Both startTracking and stopTracking have empty bodies, so calling either has no effect.
 */
package com.quarivel.paperkarma.phonemaskingcall.tracking

class PhoneMaskingCallTracking {


    fun startTracking() {
    }

    fun stopTracking() {
    }
}
