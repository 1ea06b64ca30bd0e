/*
 * Smooth scrolls use a fresh LinearSmoothScroller that snaps to the start, so the target item ends
 * at the list's top and not at the nearest edge.
 */
package dev.kiki.core.ui.scroller

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/** A vertical LinearLayoutManager whose smooth scrolls bring the target item to the top. */
class LinearLayoutManagerWithSmoothScroller(
    context: Context
) : LinearLayoutManager(context, VERTICAL, false) {

    override fun smoothScrollToPosition(recyclerView: RecyclerView, state: RecyclerView.State?, position: Int) {
        val smoothScroller = object : LinearSmoothScroller(recyclerView.context) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        smoothScroller.targetPosition = position
        // startSmoothScroll stops any smooth scroll still running, so the latest target wins.
        startSmoothScroll(smoothScroller)
    }
}
