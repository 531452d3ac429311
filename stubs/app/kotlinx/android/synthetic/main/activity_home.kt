// Stand-in for the kotlin-android-extensions synthetic accessors of layout activity_home (import
// kotlinx.android.synthetic.main.activity_home.*): that compiler plugin can't run with this build's compiler, so
// each view the activity uses is an extension property doing findViewById of the same id in the activity's content
// view.
package kotlinx.android.synthetic.main.activity_home

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.quarivel.paperkarma.R
import com.quarivel.paperkarma.util.presentation.RecyclerViewSwipeToRefreshLayout

val Activity.layoutLoading: View
    get() = findViewById(R.id.layoutLoading)

val Activity.FragmentStub: View
    get() = findViewById(R.id.FragmentStub)

val Activity.fab_add_new: View
    get() = findViewById(R.id.fab_add_new)

val Activity.recycler: RecyclerView
    get() = findViewById(R.id.recycler)

val Activity.swipeToRefresh: RecyclerViewSwipeToRefreshLayout
    get() = findViewById(R.id.swipeToRefresh)

val Activity.layoutHeader: View
    get() = findViewById(R.id.layoutHeader)
