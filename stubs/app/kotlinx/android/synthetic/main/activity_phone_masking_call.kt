// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_phone_masking_call (import
// kotlinx.android.synthetic.main.activity_phone_masking_call.*): that compiler plugin can't run with this build's
// compiler, so each view the activity uses is an extension property doing findViewById of the same id in the
// activity's content view.
package kotlinx.android.synthetic.main.activity_phone_masking_call

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.quarivel.paperkarma.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.phoneIcon: View
    get() = findViewById(R.id.phoneIcon)

val Activity.callButton: TextView
    get() = findViewById(R.id.callButton)

val Activity.micButton: View
    get() = findViewById(R.id.micButton)

val Activity.speakerButton: View
    get() = findViewById(R.id.speakerButton)

val Activity.closeButton: View
    get() = findViewById(R.id.closeButton)

val Activity.callStatusText: TextView
    get() = findViewById(R.id.callStatusText)
