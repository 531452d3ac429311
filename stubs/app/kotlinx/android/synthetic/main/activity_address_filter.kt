// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_address_filter (import
// kotlinx.android.synthetic.main.activity_address_filter.*): that compiler plugin can't run with this build's
// compiler, so each view the activity uses is an extension property doing findViewById of the same id in the
// activity's content view.
package kotlinx.android.synthetic.main.activity_address_filter

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R

val Activity.rv_search_addresses: RecyclerView
    get() = findViewById(R.id.rv_search_addresses)
