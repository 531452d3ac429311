// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_settings (import
// kotlinx.android.synthetic.main.activity_settings.*): that compiler plugin can't run with this build's compiler,
// so each view the activity uses is an extension property doing findViewById of the same id in the activity's
// content view.
package kotlinx.android.synthetic.main.activity_settings

import android.app.Activity
import android.view.View
import android.widget.CompoundButton
import com.quarivel.paperkarma.R

val Activity.helpButton: View
    get() = findViewById(R.id.helpButton)

val Activity.supportButton: View
    get() = findViewById(R.id.supportButton)

val Activity.faqButton: View
    get() = findViewById(R.id.faqButton)

val Activity.settingsLifetimeSwitch: CompoundButton
    get() = findViewById(R.id.settingsLifetimeSwitch)

val Activity.settingsGallerySupportSwitch: CompoundButton
    get() = findViewById(R.id.settingsGallerySupportSwitch)

val Activity.signoutButton: View
    get() = findViewById(R.id.signoutButton)

val Activity.progressLayout: View
    get() = findViewById(R.id.progressLayout)
