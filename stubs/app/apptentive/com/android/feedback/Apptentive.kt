// Stand-in for Apptentive's apptentive.com.android.feedback.Apptentive (apptentive-kit-android): the library is not
// served at any version, so this records what the app hands it (the foreground activity, engaged events with their
// custom data, person fields, custom device data). Its message center isn't available here, so
// canShowMessageCenter answers false.
package apptentive.com.android.feedback

object Apptentive {
    var activityInfo: ApptentiveActivityInfo? = null
        private set
    /** Every engaged event, in order: name to custom data. */
    val engagedEvents: MutableList<Pair<String, Map<String, Any?>?>> = mutableListOf()
    var personEmail: String? = null
        private set
    var personName: String? = null
        private set
    val customDeviceData: MutableMap<String, Any?> = mutableMapOf()
    var messageCenterRequests = 0
        private set

    fun registerApptentiveActivityInfoCallback(apptentiveActivityInfo: ApptentiveActivityInfo) {
        activityInfo = apptentiveActivityInfo
    }

    fun unregisterApptentiveActivityInfoCallback() {
        activityInfo = null
    }

    fun engage(eventName: String, customData: Map<String, Any?>? = null) {
        synchronized(engagedEvents) { engagedEvents.add(eventName to customData?.toMap()) }
    }

    fun setPersonEmail(email: String?) {
        personEmail = email
    }

    fun setPersonName(name: String?) {
        personName = name
    }

    fun addCustomDeviceData(key: String, value: String?) {
        synchronized(customDeviceData) { customDeviceData[key] = value }
    }

    fun removeCustomDeviceData(key: String) {
        synchronized(customDeviceData) { customDeviceData.remove(key) }
    }

    /** The message center needs Apptentive's service, which isn't here: the answer is always false. */
    fun canShowMessageCenter(callback: (Boolean) -> Unit) {
        callback(false)
    }

    /** Counted only: there is no message center to open here. */
    fun showMessageCenter() {
        messageCenterRequests++
    }
}
