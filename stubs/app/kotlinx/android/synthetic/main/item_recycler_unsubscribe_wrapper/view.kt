// Stand-in for the kotlin-android-extensions synthetic accessors of layout item_recycler_unsubscribe_wrapper on a
// View (import kotlinx.android.synthetic.main.item_recycler_unsubscribe_wrapper.view.*): that compiler plugin
// can't run with this build's compiler, so each view the code uses is an extension property doing findViewById of
// the same id under the inflated item view.
package kotlinx.android.synthetic.main.item_recycler_unsubscribe_wrapper.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.quarivel.paperkarma.R

val View.mailerNameTV: TextView
    get() = findViewById(R.id.mailerNameTV)

val View.thumbIV: ImageView
    get() = findViewById(R.id.thumbIV)

val View.secondThumbIV: ImageView
    get() = findViewById(R.id.secondThumbIV)

val View.updatedAtTV: TextView
    get() = findViewById(R.id.updatedAtTV)

val View.stateLL: View
    get() = findViewById(R.id.stateLL)

val View.stateCircleIV: View
    get() = findViewById(R.id.stateCircleIV)

val View.stateTextTV: TextView
    get() = findViewById(R.id.stateTextTV)
