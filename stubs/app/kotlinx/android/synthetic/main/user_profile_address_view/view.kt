// Stand-in for the kotlin-android-extensions synthetic accessors of layout user_profile_address_view on a View
// (import kotlinx.android.synthetic.main.user_profile_address_view.view.*): that compiler plugin can't run with
// this build's compiler, so each view the code uses is an extension property doing findViewById of the same id
// under the inflated item view.
package kotlinx.android.synthetic.main.user_profile_address_view.view

import android.view.View
import android.widget.TextView
import com.quarivel.paperkarma.R

val View.addressNameText: TextView
    get() = findViewById(R.id.addressNameText)

val View.addressText: TextView
    get() = findViewById(R.id.addressText)
