// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_horus (import
// kotlinx.android.synthetic.main.activity_horus.*): that compiler plugin can't run with this build's compiler, so
// each view the activity uses is an extension property doing findViewById of the same id in the activity's content
// view.
package kotlinx.android.synthetic.main.activity_horus

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R

val Activity.selectManualButton: View
    get() = findViewById(R.id.selectManualButton)

val Activity.matchesRecyclerView: RecyclerView
    get() = findViewById(R.id.matchesRecyclerView)

val Activity.retakeImage: ImageView
    get() = findViewById(R.id.retakeImage)

val Activity.closeButton: View
    get() = findViewById(R.id.closeButton)

val Activity.previewImage: ImageView
    get() = findViewById(R.id.previewImage)

val Activity.noCompanyText: TextView
    get() = findViewById(R.id.noCompanyText)
