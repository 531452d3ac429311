/*
 * Shows one unsubscribe request with the older requests for the same mailer, using a wrapper taken
 * from the launch intent or from saved state. onCreate sorts the wrapper's items newest first, so
 * item 0 is the main request throughout, and loadData asks RequestDetailsService for its details.
 * Results come back through the PresentationDataDelegate callbacks: onDataReceived stores the
 * unsubscribe, vote and address and rebinds every view through refreshViews, while onLoaded and
 * onError hide the spinner. The activity is the service's delegate only between onResume and
 * onPause, and the pendingClose flag links a delete or archive tap to the closing of the screen.
 */
package com.quarivel.paperkarma.requestdetails

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.PKUnsubscribe
import com.quarivel.paperkarma.model.PKUnsubscribeWrapper
import com.quarivel.paperkarma.model.Vote
import com.quarivel.paperkarma.model.request.UnsubscribeUploadRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.model.response.UnsubscribeDetailsResponse
import com.quarivel.paperkarma.model.response.VoteResponse
import com.quarivel.paperkarma.requestdetails.view.CompanyDetailsView
import com.quarivel.paperkarma.requestdetails.view.RequestDetailsHeaderView
import com.quarivel.paperkarma.requestdetails.view.RequestDetailsKeyCodeHeaderView
import com.quarivel.paperkarma.requestdetails.view.RequestDetailsOoopsHeaderView
import com.quarivel.paperkarma.requestdetails.view.RequestDetailsPreviousRequestsView
import com.quarivel.paperkarma.requestdetails.view.UnsubscribeAddressView
import com.quarivel.paperkarma.service.requestdetails.RequestDetailsService
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate
import com.quarivel.paperkarma.util.view.OoopsKeyCodeLogicStates
import java.util.ArrayList

class RequestDetailsActivity : AppCompatActivity(), PresentationDataDelegate, VoteCallback,
    OoopsCallback, KeycodeCallback {

    companion object {
        /**
         * The same key is used for the launch intent extra and for the saved-state bundle, so both
         * paths restore the wrapper the same way.
         */
        private const val REQUEST_DETAILS_EXTRA = "REQUEST_DETAILS_EXTRA"
    }

    /**
     * Must hold at least one item, because first() is called on it in many places. After onCreate,
     * index 0 is the main request and the rest are previous requests.
     */
    lateinit var requestFromList: PKUnsubscribeWrapper
    lateinit var navigation: RequestDetailsNavigation
    /**
     * Stays null until a details response arrives, so refreshViews falls back to the first list
     * item.
     */
    private var unsubscribe: PKUnsubscribe? = null
    /**
     * Address of the main request. It is null until it is found in the service's cache or fetched.
     * While it is null, the oops header cannot show.
     */
    private var address: PKAddress? = null
    private var vote: Vote? = null
    private val service: RequestDetailsService = RequestDetailsService()
    /**
     * Addresses of the previous requests. The list is filled once in loadData and passed to the
     * previous-requests view on every refresh.
     */
    private val addresses = ArrayList<PKAddress>()
    /**
     * True only from a delete or archive tap until the next onLoaded, which closes the screen, or
     * the next onError, which clears it.
     */
    private var pendingClose = false

    private fun closeScreen() {
        finish()
    }

    /**
     * The spinner stays up until the service calls onLoaded or onError.
     */
    private fun loadData() {
        setLoading(true)
        // Details are fetched only for the main request; previous requests use the data already in
        // the wrapper.
        val unsubscribeId: Int = requestFromList.items.first().unsubscribeID
        val addressIds = collectAddressIds()
        // Only addresses the service already returns are added here. A null result adds nothing.
        addresses.addAll(service.getAddresses(addressIds) ?: emptyList())
        service.fetchUnsubscribeDetails(unsubscribeId)
    }

    /**
     * Reads addressUnsub from index 1 onward and skips nulls. For example, items with addresses
     * [5, null, 8] give [8], and a single item gives an empty list.
     */
    private fun collectAddressIds(): List<Int> {
        val addressIds = mutableListOf<Int>()
        val numItems: Int = requestFromList.items.size
        if (numItems > 1) {
            for (i in 1..numItems -1) {
                val previousUnsub: PKUnsubscribe = requestFromList.items.get(i)
                val addressId: Int? = previousUnsub.addressUnsub
                if (addressId != null) {
                    addressIds.add(addressId)
                }
            }
        }
        return addressIds
    }

    private fun refreshViews() {
        val mainUnsub: PKUnsubscribe = this.unsubscribe ?: requestFromList.items.first()
        bindHeaderState(mainUnsub)
        // Copies every item after the main one; this list is empty when the wrapper holds one
        // item.
        val previousUnsubs: ArrayList<PKUnsubscribe> = ArrayList(requestFromList.items.drop(1))
        bindPreviousRequests(previousUnsubs)
        bindAddressView(this.address, mainUnsub, this.vote)
        bindCompanyDetails(mainUnsub)
        bindTitle(mainUnsub)
    }

    private fun setTitleText(title: String) {
        supportActionBar?.let {
            it.title = title
        }
    }

    private fun bindCompanyDetails(unsubscribe: PKUnsubscribe) {
        findViewById<CompanyDetailsView>(R.id.companyDetailsView).bind(unsubscribe)
    }

    /**
     * Exactly one of the three headers is visible after this runs: the oops header first, then the
     * keycode header, otherwise the plain header.
     */
    private fun bindHeaderState(unsubscribe: PKUnsubscribe) {
        val state: String? = unsubscribe.state
        // Null while the address is not loaded. Because shouldShowOoops needs exactly false, the
        // oops header waits for the address.
        val oops: Boolean? = address?.oops
        val shouldShowOoops: Boolean = shouldShowOoops(oops, state, unsubscribe)
        if (shouldShowOoops) {
            findViewById<RequestDetailsHeaderView>(R.id.requestDetailsHeaderView).visibility = View.GONE
            findViewById<RequestDetailsOoopsHeaderView>(R.id.requestDetailsOoopsHeaderView).visibility = View.VISIBLE
            findViewById<RequestDetailsKeyCodeHeaderView>(R.id.requestDetailsKeyCodeHeaderView).visibility = View.GONE
            findViewById<RequestDetailsOoopsHeaderView>(R.id.requestDetailsOoopsHeaderView).bind(
                unsubscribe, this
            )
        } else {
            val showKeyCodeHeader = shouldShowKeyCodeHeader(state, unsubscribe)
            if (showKeyCodeHeader) {
                findViewById<RequestDetailsHeaderView>(R.id.requestDetailsHeaderView).visibility = View.GONE
                findViewById<RequestDetailsOoopsHeaderView>(R.id.requestDetailsOoopsHeaderView).visibility = View.GONE
                findViewById<RequestDetailsKeyCodeHeaderView>(R.id.requestDetailsKeyCodeHeaderView).visibility = View.VISIBLE
                findViewById<RequestDetailsKeyCodeHeaderView>(R.id.requestDetailsKeyCodeHeaderView).bind(
                    unsubscribe,
                    this
                )
            } else {
                findViewById<RequestDetailsHeaderView>(R.id.requestDetailsHeaderView).visibility = View.VISIBLE
                findViewById<RequestDetailsOoopsHeaderView>(R.id.requestDetailsOoopsHeaderView).visibility = View.GONE
                findViewById<RequestDetailsKeyCodeHeaderView>(R.id.requestDetailsKeyCodeHeaderView).visibility = View.GONE
                findViewById<RequestDetailsHeaderView>(R.id.requestDetailsHeaderView).bind(
                    unsubscribe
                )
            }
        }
    }

    private fun shouldShowOoops(
        oops: Boolean?,
        state: String?,
        unsubscribe: PKUnsubscribe
    ): Boolean {
        val mailerType: String? = unsubscribe.mailerType
        // Example: state "pending", mailerType "oops" and oops null gives false; the same with
        // oops false gives true. A state of "success" or "failure" always gives false.
        return if (
            state != "failure"
            && state != "success"
            && mailerType == "oops"
            && oops == false
        ) {
            true
        } else {
            false
        }
    }

    private fun shouldShowKeyCodeHeader(
        state: String?,
        unsubscribe: PKUnsubscribe
    ): Boolean {
        val mailerType: String? = unsubscribe.mailerType
        // Once either keycode or keycodeCustomer is set, this returns false and the plain header
        // is shown instead.
        return if (
            state != "failure"
            && state != "success"
            && mailerType == "keycode"
            && unsubscribe.keycode == null
            && unsubscribe.keycodeCustomer == null
        ) {
            true
        } else {
            false
        }
    }

    private fun bindPreviousRequests(previousUnsubs: ArrayList<PKUnsubscribe>) {
        findViewById<RequestDetailsPreviousRequestsView>(R.id.requestDetailsPreviousRequestsView).showPreviousRequests(
            previousUnsubs,
            this@RequestDetailsActivity.addresses
        )
    }

    private fun bindTitle(unsubscribe: PKUnsubscribe) {
        // A null mailerName gives an empty title instead of leaving the previous one.
        setTitleText(unsubscribe.mailerName ?: "")
    }

    private fun bindAddressView(
        address: PKAddress?,
        mainUnsub: PKUnsubscribe,
        vote: Vote?
    ) {
        // Passing this as the VoteCallback routes the view's vote taps to voteUp and voteDown
        // below.
        findViewById<UnsubscribeAddressView>(R.id.unsubscribeAddressView).bindVote(mainUnsub, vote, this)
        findViewById<UnsubscribeAddressView>(R.id.unsubscribeAddressView).bindAddress(address)
    }

    private fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id.loadingLayout).visibility = View.GONE
        }
    }

    /**
     * Fires after any service request, such as a fetch, a vote or a delete. The screen closes only
     * when pendingClose was set by the delete or archive action.
     */
    override fun onLoaded() {
        setLoading(false)
        if (pendingClose) {
            closeScreen()
        }
    }

    override fun onDataReceived(response: Any?) {
        if (response is UnsubscribeDetailsResponse) {
            this.unsubscribe = response.unsubscribe
            // The vote comes from the details payload; a later VoteResponse replaces it.
            this.vote = response.unsubscribe?.vote
            // With no address id, no address is looked up and the current address field is kept.
            val addressId: Int? = this.unsubscribe?.addressUnsub
            if (addressId != null) {
                // A cache hit lets the views refresh at once. Otherwise the fetch result comes
                // back later as an AddressResponse.
                val address: PKAddress? = service.getAddress(addressId)
                if (address != null) {
                    this.address = address
                    refreshViews()
                } else {
                    service.fetchAddress(addressId)
                }
            }
        } else if (response is AddressResponse) {
            this.address = response.address
            refreshViews()
        } else if (response is VoteResponse) {
            // The server's userSignal becomes the shown vote, so the view reflects the stored
            // result, not the tap.
            this.vote = response.userSignal
            refreshViews()
        }
        // Runs for every response, including unknown types, so the views always show the current
        // fields even before an address arrives.
        refreshViews()
    }

    override fun voteDown() {
        // Votes always target the main request, never a previous one.
        val unsubscribeId: Int = requestFromList.items.first().unsubscribeID
        service.vote(unsubscribeId, false)
    }

    override fun voteUp() {
        val main: PKUnsubscribe = requestFromList.items.first()
        service.vote(main.unsubscribeID, true)
    }

    override fun onBackPressed() {
        closeScreen()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_request_details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        navigation = RequestDetailsNavigation(context = this)
        // A saved bundle takes priority over the intent. Either one must contain the wrapper, or
        // the !! throws.
        requestFromList = if (savedInstanceState == null) {
            intent.getParcelableExtra<PKUnsubscribeWrapper>(
                REQUEST_DETAILS_EXTRA
            )!!
        } else {
            savedInstanceState.getParcelable(REQUEST_DETAILS_EXTRA)!!
        }
        val items: ArrayList<PKUnsubscribe>? = requestFromList.items
        if (items != null && items.size > 1) {
            // Sorts the wrapper's own list in place. Because the sorted wrapper is what
            // onSaveInstanceState stores, a restored wrapper is already in order before it is
            // sorted again.
            items.sortByDescending { it.updatedAt }
        }
        loadData()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menuInflater.inflate(R.menu.menu_request_details, menu)

        val deleteArchiveMI = menu.findItem(R.id.action_delete_archive)
        val mainUnsub: PKUnsubscribe = requestFromList.items.first()
        // Archived requests hide the item. Otherwise the label depends on state, but both labels
        // trigger the same service call in onOptionsItemSelected.
        if (mainUnsub.archived == true) {
            deleteArchiveMI.setVisible(false)
        } else {
            if (mainUnsub.state == "success") {
                deleteArchiveMI.title = "Archive"
            } else {
                deleteArchiveMI.title = "Delete"
            }
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete_archive -> {
                val mainUnsub: PKUnsubscribe = requestFromList.items.first()
                // Set before the call so the following onLoaded closes the screen; onError
                // clears it so a failed request leaves the screen open.
                pendingClose = true
                service.unsubscribe(mainUnsub.unsubscribeID, true)
                return true
            }
            android.R.id.home -> {
                closeScreen()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // Detaching before super.onPause stops callbacks from reaching the activity while it is
        // not in the foreground.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The activity becomes the delegate only after super.onResume has run.
        service.setDelegate(delegate = this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putParcelable(
            REQUEST_DETAILS_EXTRA,
            requestFromList
        )

        super.onSaveInstanceState(outState)
    }

    /**
     * Does nothing when the main request has no address id. Otherwise it opens the oops screen
     * with an upload request whose notes and keycodeCustomer are null.
     */
    override fun onOoops(imagePath: String) {
        val mainUnsub: PKUnsubscribe = requestFromList.items.first()
        val addressId: Int? = mainUnsub.addressUnsub
        if (addressId != null) {
            val uploadRequest = UnsubscribeUploadRequest(
                mailerId = mainUnsub.mailerID, mailerName = mainUnsub.mailerName,
                notes = null, keycodeCustomer = null,
                addressId = addressId, imagePath = imagePath
            )
            navigation.openOoops(
                uploadRequest,
                OoopsKeyCodeLogicStates.fromRequestDetails,
                mainUnsub.unsubscribeID
            )
            return
        }
    }

    /**
     * Same guard and request shape as onOoops, but it opens the keycode screen.
     */
    override fun onKeycode(imagePath: String) {
        val mainUnsub: PKUnsubscribe = requestFromList.items.first()
        val addressId: Int? = mainUnsub.addressUnsub
        if (addressId != null) {
            val uploadRequest = UnsubscribeUploadRequest(
                mailerId = mainUnsub.mailerID,
                mailerName = mainUnsub.mailerName,
                notes = null, keycodeCustomer = null,
                addressId = addressId,
                imagePath = imagePath
            )
            navigation.openKeycode(
                request = uploadRequest,
                state = OoopsKeyCodeLogicStates.fromRequestDetails,
                unsubscribeId = mainUnsub.unsubscribeID
            )
            return
        }
    }

    override fun onError(error: PKError) {
        // Clearing the flag means a later successful onLoaded from another request does not close
        // the screen.
        if (pendingClose) {
            pendingClose = false
        }
        setLoading(false)
        // Called for every PKError that reaches this delegate, after the spinner is hidden.
        AuthHelper.showAuthErrorDialog(this, error)
    }
}
