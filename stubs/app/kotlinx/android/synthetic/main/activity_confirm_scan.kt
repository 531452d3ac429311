// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_confirm_scan (import
// kotlinx.android.synthetic.main.activity_confirm_scan.*): that compiler plugin can't run with this build's
// compiler, so each view the activity uses is an extension property doing findViewById of the same id in the
// activity's content view.
package kotlinx.android.synthetic.main.activity_confirm_scan

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.quarivel.paperkarma.R

val Activity.ivClose: View
    get() = findViewById(R.id.ivClose)

val Activity.ivTakenImage: ImageView
    get() = findViewById(R.id.ivTakenImage)

val Activity.vpAddressConfirmScan: ViewPager
    get() = findViewById(R.id.vpAddressConfirmScan)

val Activity.btnSubmit: View
    get() = findViewById(R.id.btnSubmit)

val Activity.btnReload: View
    get() = findViewById(R.id.btnReload)

val Activity.btnAddCompanyManual: View
    get() = findViewById(R.id.btnAddCompanyManual)

val Activity.btnDontSeeYourAddress: View
    get() = findViewById(R.id.btnDontSeeYourAddress)

val Activity.addressIndicator: TabLayout
    get() = findViewById(R.id.addressIndicator)

val Activity.tvMatchingText: TextView
    get() = findViewById(R.id.tvMatchingText)

val Activity.laLoading: View
    get() = findViewById(R.id.laLoading)
