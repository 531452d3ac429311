/*
 * Shows an address form in one of four modes (add, register, edit, details), chosen by an intent
 * extra and kept across recreation through the saved-state bundle. Menu actions check the form and
 * turn it into an AddressRequest. That request goes to AddressService, or to RegisterActivity in
 * the register mode. The service reports back through the PresentationDataDelegate callbacks, and
 * this activity is its delegate only between onResume and onPause. The mode is first applied in
 * onCreateOptionsMenu, because the menu must exist first. After that, currentState and
 * deleteRequested together decide how onLoaded ends the screen.
 */
package com.quarivel.paperkarma.address

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import com.quarivel.paperkarma.PaperKarmaApplication
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.address.tracking.AddressTracking
import com.quarivel.paperkarma.findmyaddress.FindMyAddressActivity
import com.quarivel.paperkarma.model.PKAddress
import com.quarivel.paperkarma.model.request.AddressRequest
import com.quarivel.paperkarma.model.response.AddressResponse
import com.quarivel.paperkarma.register.RegisterActivity
import com.quarivel.paperkarma.service.addressdetails.AddressService
import com.quarivel.paperkarma.util.Helper
import com.quarivel.paperkarma.util.PKPrefs
import com.quarivel.paperkarma.util.auth.AuthHelper
import com.quarivel.paperkarma.util.exception.PKError
import com.quarivel.paperkarma.util.hideKeyboard
import com.quarivel.paperkarma.util.permission.PermissionUtils
import com.quarivel.paperkarma.util.presentation.PresentationDataDelegate

class AddressActivity : AppCompatActivity(), PresentationDataDelegate {

    /**
     * Set only by onDataReceived in the ADD state; onLoaded returns it to the caller when
     * present.
     */
    private var newAddress: PKAddress? = null
    /**
     * Assigned in onCreateOptionsMenu. updateMenuVisibility reads it, so updateUiForState must not
     * run before the menu is inflated or this lateinit access throws.
     */
    private lateinit var menu: Menu
    /**
     * Comes from the intent extra on first launch, or from the saved bundle after recreation.
     * onCreate casts it to State with no null check, so callers must launch through one of the
     * companion factories.
     */
    private lateinit var currentState: State
    /**
     * Only createDetailsIntent supplies it, so it is null in the add and register modes. There,
     * delete and the default switch do nothing, and populateFields fills no fields.
     */
    private var address: PKAddress? = null
    /**
     * Created by initService in onCreate. setupListeners runs before that, which works because the
     * listeners only touch the service when clicked.
     */
    lateinit var service: AddressService
    /**
     * Once set, the next onLoaded is handled as the end of a delete (archive and finish),
     * whatever the current state. A failed delete clears it in onError.
     */
    private var deleteRequested = false

    /**
     * Matched in onActivityResult to pick out results from FindMyAddressActivity.
     */
    private val findAddressRequestCode = 111
    /**
     * Matched in onRequestPermissionsResult to pick out the location permission answer.
     */
    private val locationPermissionRequestCode = 114

    private val tracking: AddressTracking =
        AddressTracking()

    /**
     * Passed as a Serializable extra. Each value maps to one show method in updateUiForState and
     * to exactly one visible menu item in updateMenuVisibility.
     */
    enum class State {
        ADD, REGISTER, EDIT, DETAILS
    }

    companion object {
        /**
         * Sends no address extra, so address stays null and the form starts empty.
         */
        fun createAddIntent(context: Context): Intent {
            val intent = Intent(context, AddressActivity::class.java)
            intent.putExtra("state_extra_key", State.ADD)
            return intent
        }

        /**
         * The address is read back with getParcelableExtra in onCreate and saved again in
         * onSaveInstanceState.
         */
        fun createDetailsIntent(context: Context, address: PKAddress): Intent {
            val intent = Intent(context, AddressActivity::class.java)
            intent.putExtra("state_extra_key", State.DETAILS)
            intent.putExtra("address_extra_key", address)
            return intent
        }

        /**
         * Starts with the same layout as add, but the menu offers update-and-register instead of
         * save.
         */
        fun createRegisterIntent(context: Context): Intent {
            val intent = Intent(context, AddressActivity::class.java)
            intent.putExtra("state_extra_key", State.REGISTER)
            return intent
        }
    }

    /**
     * Returns null when name, street, city, state or postal code is empty, or when the postal code
     * fails Helper.isValidPostCode; street2 is optional. Whitespace counts as text, since
     * hasText only checks length. addressId is always null here; updateAddress fills it in.
     */
    private fun buildAddressRequest(): AddressRequest? {
        // The && chain short-circuits, so isValidPostCode runs only once every earlier field is
        // non-empty. For example, an empty name with postal code "abc" stops at the first check
        // and shows the warning.
        if (hasText(findViewById(R.id.name))
            && hasText(findViewById(R.id.street))
            && hasText(findViewById(R.id.city))
            && hasText(findViewById(R.id.state))
            && (hasText(findViewById(R.id.postalCode))
                    && Helper.isValidPostCode(findViewById<EditText>(R.id.postalCode).text.toString())
                    )
        ) {
            // Values are read fresh from the views, so text set by fillFieldsFromRequest or the
            // state picker is included.
            return AddressRequest(
                addressId = null,
                name = findViewById<EditText>(R.id.name).text.toString(),
                address1 = findViewById<EditText>(R.id.street).text.toString(),
                address2 = findViewById<EditText>(R.id.street2).text?.toString(),
                city = findViewById<EditText>(R.id.city).text.toString(),
                state = findViewById<EditText>(R.id.state).text.toString(),
                postalCode = findViewById<EditText>(R.id.postalCode).text.toString()
            )
        } else {
            tracking.trackCreateAddressValidationsFailed()

            // The action's lambda is empty, so tapping the red label only dismisses the bar.
            Snackbar.make(
                findViewById<ScrollView>(R.id.scrollView), getString(
                    R.string
                        .address_details_screen_empty_field_warning_message
                ), Snackbar.LENGTH_LONG
            )
                .setAction(getString(R.string.address_details_screen_empty_field_warning_action_label)) {
                }.setActionTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light)).show()

            return null
        }
    }

    /**
     * Reached only from the edit item, which is visible only in details mode. Re-rendering enables
     * the fields, shows delete and swaps the menu to update.
     */
    private fun switchToEdit() {
        tracking.trackEditAddressSaved()
        currentState = State.EDIT
        updateUiForState()
    }

    /**
     * Covers the six text fields only. The default switch and the delete button stay usable in
     * every mode where they are visible.
     */
    private fun setFieldsEnabled(isEnabled: Boolean) {
        findViewById<EditText>(R.id.name).isEnabled = isEnabled
        findViewById<EditText>(R.id.street).isEnabled = isEnabled
        findViewById<EditText>(R.id.street2).isEnabled = isEnabled
        findViewById<EditText>(R.id.city).isEnabled = isEnabled
        findViewById<EditText>(R.id.state).isEnabled = isEnabled
        findViewById<EditText>(R.id.postalCode).isEnabled = isEnabled
    }

    /**
     * The caller gets RESULT_OK with the address under "SELECTED_ADDRESS". finish() runs right
     * away, so nothing else on this screen runs after the result is set.
     */
    private fun returnSelectedAddress(address: PKAddress) {
        val resultIntent = Intent()
        resultIntent.putExtra("SELECTED_ADDRESS", address)
        this.setResult(RESULT_OK, resultIntent)
        finish()
    }

    /**
     * The home button is handled before this in onOptionsItemSelected. Any other unknown id falls
     * through with no effect.
     */
    private fun handleMenuItem(item: MenuItem) {
        when (item.itemId) {
            R.id.save -> {
                saveAddress()
            }
            R.id.edit -> {
                switchToEdit()
            }
            R.id.updateAndRegister -> {
                saveAndRegister()
            }
            R.id.update -> {
                updateAddress()
            }
        }
    }

    /**
     * Name and street2 are left untouched, so anything the user typed there is kept. A missing
     * extra leaves the form unchanged.
     */
    private fun fillFieldsFromRequest(data: Intent) {
        val addressRequest = data.getParcelableExtra<AddressRequest>(FindMyAddressActivity.USER_ADDRESS_EXTRA)

        if (addressRequest != null) {
            findViewById<EditText>(R.id.street).setText(addressRequest.address1)
            findViewById<EditText>(R.id.city).setText(addressRequest.city)
            findViewById<EditText>(R.id.state).setText(addressRequest.state)
            findViewById<EditText>(R.id.postalCode).setText(addressRequest.postalCode)
        }
    }

    /**
     * Example: a field holding " " passes, while an empty one fails.
     */
    private fun hasText(editText: EditText): Boolean {
        return editText.text.isNotEmpty()
    }

    /**
     * Makes no service call. The checked request goes to RegisterActivity, and finish() keeps this
     * screen off the back stack.
     */
    private fun saveAndRegister() {
        hideKeyboard()
        val addressRequest = buildAddressRequest()
        if (addressRequest != null) {
            // Start register activity and finish this one.
            startActivity(RegisterActivity.createIntent(this, addressRequest))
            finish()
        }
    }

    /**
     * The request is sent with the loaded address's id. The EDIT branch of onLoaded then closes
     * the screen.
     */
    private fun updateAddress() {
        hideKeyboard()
        buildAddressRequest()?.apply {
            addressId = address?.addressID
            service.updateAddress(this)
        }
    }

    private fun setupListeners() {
        findViewById<EditText>(R.id.state).setOnClickListener { showStatePicker() }

        findViewById<Button>(R.id.findMyAddressButton).setOnClickListener {
            // Checks the grant against the application context. If the permission is already held,
            // the map screen opens at once; otherwise the request's answer arrives in
            // onRequestPermissionsResult.
            if (ContextCompat.checkSelfPermission(
                    PaperKarmaApplication.getAppContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                startActivityForResult(
                    Intent(
                        this,
                        FindMyAddressActivity::class.java
                    ), findAddressRequestCode
                )
            } else {
                // Uses the same request code that onRequestPermissionsResult checks before it
                // opens the map.
                PermissionUtils.requestPermissions(
                    this,
                    locationPermissionRequestCode,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
                )
            }
        }

        // The flag is set before the call so the following onLoaded archives the address and
        // closes the screen. The progress overlay stays up until then.
        findViewById<Button>(R.id.deleteButton).setOnClickListener {
            // The delete button is visible only in edit mode, where address was set by the details
            // intent. A null address makes the tap a no-op.
            address?.let {
                // If the address was active replace active with default
                if (it.addressID == PKPrefs.getDefaultAddressId()) PKPrefs.setDefaultAddressId(
                    PKPrefs.getNoAddressId())
                // Delete address from Server
                deleteRequested = true
                // Stays visible until onLoaded or a non-auth onError hides it.
                setProgressVisible(true)
                service.deleteAddressById(it.addressID)
            }
        }

        // Checking stores this address id as PKPrefs' default address id; unchecking resets it to
        // PKPrefs.getNoAddressId().
        findViewById<SwitchCompat>(R.id.defaultSwitch)
            .setOnCheckedChangeListener { _, isChecked ->
                address?.let {
                    // A null address, as in add mode, makes toggling do nothing.
                    if (isChecked) PKPrefs.setDefaultAddressId(it.addressID)
                    else if (!isChecked) PKPrefs.setDefaultAddressId(PKPrefs.getNoAddressId())
                }
            }
    }

    /**
     * The service is expected to deliver an AddressResponse to onDataReceived before onLoaded.
     * That way the ADD branch can return the created address.
     */
    private fun saveAddress() {
        hideKeyboard()
        buildAddressRequest()?.apply {
            tracking.trackAddressSaved()

            service.addAddress(this)
        }
    }

    private fun initService() {
        service = AddressService()
    }

    /**
     * GONE takes the overlay out of the layout instead of just hiding it.
     */
    private fun setProgressVisible(visible: Boolean) {
        if (visible) {
            findViewById<RelativeLayout>(R.id
                .progressLayout)
                .visibility = View.VISIBLE
        } else {
            findViewById<RelativeLayout>(R.id
                .progressLayout)
                .visibility = View.GONE
        }
    }

    /**
     * state_names and state_codes are parallel arrays. The tapped index picks a name from one and
     * writes the code at the same index from the other, so both must have the same order and
     * length. Example: tapping the third name writes the third code.
     */
    private fun showStatePicker(): Unit {
        val builder = AlertDialog.Builder(this)

        val values = resources.getStringArray(R.array.state_codes)
        val descriptions = resources.getStringArray(R.array.state_names)

        builder.setItems(descriptions) { dialogInterface, index ->
            findViewById<EditText>(R.id.state).setText(values[index])
        }

        builder.show()

    }

    /**
     * Each setText sits between turning hint animation off and back on. This makes the floating
     * labels jump to their raised spot at once instead of animating on each fill. Does nothing
     * when address is null.
     */
    private fun populateFields() {

        address?.let {
            findViewById<TextInputLayout
                    >(
                R.id.nameLayout
            ).isHintAnimationEnabled = false
            findViewById<EditText>(R.id.name).setText(it.name)

            findViewById<TextInputLayout
                    >(
                R.id.nameLayout
            ).isHintAnimationEnabled = true

            findViewById<TextInputLayout
                    >(
                R.id.streetLayout
            ).isHintAnimationEnabled = false
            findViewById<EditText>(R.id.street).setText(it.address1)
            findViewById<TextInputLayout
                    >(
                R.id.streetLayout
            ).isHintAnimationEnabled = true


            findViewById<TextInputLayout
                    >(
                R.id.street2Layout
            ).isHintAnimationEnabled = false
            // street2 is optional, so a null value leaves the field as it was instead of writing
            // text.
            it.address2?.let { address2 -> findViewById<EditText>(R.id.street2).setText(address2) }
            findViewById<TextInputLayout
                    >(
                R.id.street2Layout
            ).isHintAnimationEnabled = true


            findViewById<TextInputLayout
                    >(
                R.id.cityLayout
            ).isHintAnimationEnabled = false
            findViewById<EditText>(R.id.city).setText(it.city)
            findViewById<TextInputLayout
                    >(
                R.id.cityLayout
            ).isHintAnimationEnabled = true


            findViewById<TextInputLayout
                    >(
                R.id.stateLayout
            ).isHintAnimationEnabled = false
            findViewById<EditText>(R.id.state).setText(it.state)
            findViewById<TextInputLayout
                    >(
                R.id.stateLayout
            ).isHintAnimationEnabled = true


            findViewById<TextInputLayout
                    >(
                R.id.postalCodeLayout
            ).isHintAnimationEnabled = false
            findViewById<EditText>(R.id.postalCode).setText(it.postalCode)
            findViewById<TextInputLayout
                    >(
                R.id.postalCodeLayout
            ).isHintAnimationEnabled = true


            // This listener was attached in onCreate, so checking here fires it and writes the
            // same id back as PKPrefs' default address id. The switch is never unchecked here.
            if (it.addressID == PKPrefs.getDefaultAddressId()) findViewById<SwitchCompat>(R.id
                .defaultSwitch).isChecked =
                true
        }
    }

    /**
     * Hides all four items first, then shows the one for the current state. Any switch between
     * states therefore leaves exactly one action visible.
     */
    private fun updateMenuVisibility() {
        val mnuUpdate = menu.findItem(R.id.update)
        mnuUpdate.isVisible = false

        val mnuSave = menu.findItem(R.id.save)
        mnuSave.isVisible = false

        val mnuUpdateAndRegister = menu.findItem(R.id.updateAndRegister)
        mnuUpdateAndRegister.isVisible = false

        val mnuEdit = menu.findItem(R.id.edit)
        mnuEdit.isVisible = false

        when (currentState) {
            State.ADD -> mnuSave.isVisible = true
            State.EDIT -> mnuUpdate.isVisible = true
            State.REGISTER -> mnuUpdateAndRegister.isVisible = true
            State.DETAILS -> mnuEdit.isVisible = true
        }
    }

    /**
     * Called from onCreateOptionsMenu and switchToEdit, both times when menu is already set.
     */
    private fun updateUiForState() {
        when (currentState) {
            State.ADD -> showAddState()
            State.EDIT -> showEditState()
            State.REGISTER -> showRegisterState()
            State.DETAILS -> showDetailsState()
        }
    }

    /**
     * The switch and delete are hidden because there is no saved address to act on yet. Address
     * search and manual entry are offered instead.
     */
    private fun showAddState() {
        findViewById<SwitchCompat>(R.id
            .defaultSwitch).visibility =
            View.GONE
        findViewById<Button>(R.id
            .deleteButton).visibility =
            View.GONE
        findViewById<Button>(R.id.findMyAddressButton).visibility = View.VISIBLE
        findViewById<TextView>(R.id.findMyAddressLabel).visibility =
            View.VISIBLE
        findViewById<TextView>(R.id.manualEntryLabel).visibility = View
            .VISIBLE
        setFieldsEnabled(true)
        updateMenuVisibility()
    }

    /**
     * Read-only view: fields are disabled, delete is hidden, and only the edit action is offered.
     * The default switch stays live.
     */
    private fun showDetailsState() {
        findViewById<SwitchCompat>(R.id
            .defaultSwitch).visibility =
            View.VISIBLE
        findViewById<Button>(R.id
            .deleteButton).visibility =
            View.GONE
        findViewById<Button>(R.id.findMyAddressButton).visibility = View.GONE
        findViewById<TextView>(R.id.findMyAddressLabel).visibility =
            View.GONE
        findViewById<TextView>(R.id.manualEntryLabel).visibility = View
            .GONE
        setFieldsEnabled(false)
        populateFields()
        updateMenuVisibility()
    }

    /**
     * populateFields runs again here, so fields shown in details are refilled from the stored
     * address before being enabled.
     */
    private fun showEditState() {
        findViewById<SwitchCompat>(R.id
            .defaultSwitch).visibility =
            View.VISIBLE
        findViewById<Button>(R.id
            .deleteButton).visibility =
            View.VISIBLE
        findViewById<Button>(R.id.findMyAddressButton).visibility = View.GONE
        findViewById<TextView>(R.id.findMyAddressLabel).visibility =
            View.GONE
        findViewById<TextView>(R.id.manualEntryLabel).visibility = View.GONE
        populateFields()
        updateMenuVisibility()
        setFieldsEnabled(true)
    }

    private fun showRegisterState() {
        // Same as add state.
        showAddState()
    }

    // PresentationDataDelegate callbacks.

    override fun onLoaded() {
        // A pending delete takes priority over the mode. The local archive happens only after the
        // server reports success, and the screen then closes without setting a result.
        if (deleteRequested) {
            address?.let {
                service.archiveAddress(it)
            }

            setProgressVisible(false)
            finish()
        } else {
            when (currentState) {
                // If no AddressResponse came in first, newAddress is null and the screen just
                // finishes, so the caller gets no selected address.
                State.ADD -> {
                    setProgressVisible(false)
                    tracking.trackCreateAddressSucceeded()

                    // Return the created address to the caller, if one was received.
                    newAddress?.let { returnSelectedAddress(it) }
                        ?: finish()
                }
                // Reached after updateAddress. The screen closes without a result.
                State.EDIT -> {
                    setProgressVisible(false)
                    tracking.trackEditAddressSucceeded()
                    finish()
                }
                else -> {
                    // REGISTER never calls the service, and DETAILS only reaches here through
                    // other calls, so this branch just clears the overlay.
                    setProgressVisible(false)
                }
            }
        }
    }

    /**
     * Only an AddressResponse in the ADD mode is kept. Any other type or mode is ignored, and a
     * null address inside the response leaves newAddress null.
     */
    override fun onDataReceived(data: Any?) {
        when (data) {
            is AddressResponse -> {
                when (currentState) {
                    State.ADD -> {
                        // In an add state we expect
                        // to receive the created address
                        newAddress = data.address

                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * For auth errors, the overlay and deleteRequested are left as they are; only the auth dialog
     * is shown.
     */
    override fun onError(error: PKError) {
        // Auth errors are handled by AuthHelper.
        if (AuthHelper.isAuthError(error)) {
            AuthHelper.showAuthErrorDialog(this, error)
        } else {
            // Tracked as a create failure for every non-auth error, whether it came from add,
            // update or delete.
            tracking.trackCreateAddressFailed()

            // For other errors the overlay is hidden and the activity stays open. A failed delete
            // is over, so the next onLoaded is not taken as its end.
            deleteRequested = false
            setProgressVisible(false)
            // The null positive listener means OK only dismisses the dialog.
            val alert = androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle(getString(R.string.dialog_title_ooops))
                .setMessage("There was an error updating your address preferences on our server.")
                .setPositiveButton(getString(R.string.dialog_ok), null).create()
            alert.show()
        }
    }

    // Activity result

    /**
     * Receives the address found by FindMyAddressActivity.
     * @param requestCode code of the address search request.
     * @param resultCode result code of the finished activity.
     * @param data result.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored, and so is a null data intent.
        if (resultCode == RESULT_OK && requestCode ==
            findAddressRequestCode
        ) {
            if (data != null) fillFieldsFromRequest(data)
        }
    }

    // Once the location permission is granted, the form goes on to the map as a tap with it does.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // firstOrNull treats an empty grant array, as from an interrupted request, as not granted.
        if (requestCode == locationPermissionRequestCode && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(this, FindMyAddressActivity::class.java), findAddressRequestCode)
        }
    }

    // Activity lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Figure out if we are launching fresh or with saved data.
        if (savedInstanceState == null) {
            // First launch: the mode and address come from the factory's extras.
            currentState =
                intent.getSerializableExtra("state_extra_key") as State
            address =
                intent.getParcelableExtra("address_extra_key")
        } else {
            // After recreation, the same keys are read back from what onSaveInstanceState wrote.
            // newAddress and deleteRequested are not saved, so they start over as null and false.
            currentState =
                savedInstanceState.getSerializable("state_extra_key") as State
            address =
                savedInstanceState.getParcelable("address_extra_key")
        }

        setupListeners()
        initService()

        // Logged on every create, including recreation after a configuration change.
        tracking.trackAddedAddress()
    }

    override fun onCreateOptionsMenu(
        menu: Menu
    ): Boolean {
        // The first updateUiForState happens here, since updateMenuVisibility needs the inflated
        // menu.
        menuInflater.inflate(R.menu.address_screen_menu, menu)
        this.menu = menu
        updateUiForState()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                handleMenuItem(item)
                // The result of super is returned for the non-home items after they are handled
                // here.
                super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        // Pairs with setDelegate in onResume, so this activity is registered with the service only
        // while it is in the foreground.
        service.detachDelegate()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        service.setDelegate(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Written under the same keys as the intent extras, so onCreate reads both sources the
        // same way.
        outState.putSerializable("state_extra_key",
            currentState)
        outState.putParcelable("address_extra_key", address)
    }
}
