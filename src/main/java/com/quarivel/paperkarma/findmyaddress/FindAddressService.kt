/*
 * Turns one LatLng into at most one street address on the IntentService worker thread and hands
 * the list back through the ResultReceiver sent in the same intent. onHandleIntent reads both
 * extras and geocodes only when both are present. reverseGeocode then calls sendResult, which
 * relies on resultReceiver having already been set. The bundle carries the list under
 * RESULT_DATA_KEY, empty on failure, with SUCCESS_RESULT or FAILURE_RESULT as the code.
 */
package com.quarivel.paperkarma.findmyaddress

import android.app.IntentService
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Bundle
import android.os.ResultReceiver
import android.util.Log
import com.google.android.gms.maps.model.LatLng
import java.io.IOException
import java.util.Locale

/*
  Handles reverse geocoding.
 */

class FindAddressService: IntentService("FetchAddressIS") {

    /**
     * Set anew for each intent. Because IntentService handles intents one at a time, the value
     * read in sendResult belongs to the intent being processed.
     */
    private var resultReceiver: ResultReceiver? = null

    companion object {
        const val RECEIVER_EXTRA = "receiver_extra"
        const val LATLNG_EXTRA = "latLng_extra"
        const val RESULT_DATA_KEY = "result_data_key"
        private const val TAG = "FetchAddressIS"

        const val SUCCESS_RESULT = 1
        const val FAILURE_RESULT = 0
    }

    override fun onHandleIntent(intent: Intent?) {

        //Get LatLng
        val latLng = intent?.getParcelableExtra<LatLng>(LATLNG_EXTRA)

        //Get Receiver
        resultReceiver = intent?.getParcelableExtra(RECEIVER_EXTRA)

        //If receiver and LatLng are not null, perform reverse geocoding.
        if(resultReceiver != null && latLng != null) {
            // If either extra is missing, nothing is sent back, so the caller never gets a result
            // for that intent.
            reverseGeocode(latLng)
        }
    }

    private fun reverseGeocode(latLng: LatLng) {
        val geocoder = Geocoder(this, Locale.getDefault())

        try {
            //Call geocoder to get list of Address.
            val addresses = geocoder.getFromLocation(
                    latLng.latitude,
                    latLng.longitude,
                    //Only return 1 address.
                    1)

            // A null list sends nothing at all, and an empty list is reported as FAILURE_RESULT
            // together with the empty list.
            if(addresses != null) {
                //Send result to receiver.
                sendResult(if(addresses.isEmpty()) FAILURE_RESULT else SUCCESS_RESULT, addresses)
            }
        } catch (ioException: IOException) {
            // Only IOException is caught here. It is reported as FAILURE_RESULT so the caller
            // still gets an answer.
            Log.e(TAG, "Service not available", ioException)
            sendResult(FAILURE_RESULT, emptyList())
        }
    }

    private fun sendResult(resultCode: Int, addresses: List<Address>) {
        val bundle = Bundle()
        bundle.putParcelableArrayList(RESULT_DATA_KEY, ArrayList(addresses))
        // The !! holds because sendResult is reached only from reverseGeocode, which
        // onHandleIntent calls only when the receiver is non-null.
        resultReceiver!!.send(resultCode, bundle)
    }
}
