// Stand-in for the kotlin-android-extensions synthetic accessors of layout item_recycler_archived_header on a View
// (import kotlinx.android.synthetic.main.item_recycler_archived_header.view.*): that compiler plugin can't run
// with this build's compiler, so each view the code uses is an extension property doing findViewById of the same
// id under the inflated item view.
package kotlinx.android.synthetic.main.item_recycler_archived_header.view

import android.view.View
import android.widget.TextView
import com.quarivel.paperkarma.R

val View.archivedButton: TextView
    get() = findViewById(R.id.archivedButton)

val View.sortButton: TextView
    get() = findViewById(R.id.sortButton)
