/*
 * Applies layout manager, adapter and fixed-size flag in one call, returning the view for
 * chaining.
 */
package com.jingling.mvvm.ext

import androidx.recyclerview.widget.RecyclerView

fun RecyclerView.setupRecyclerView(
    layoutManager: RecyclerView.LayoutManager,
    adapter: RecyclerView.Adapter<*>,
    hasFixedSize: Boolean
): RecyclerView {
    this.layoutManager = layoutManager
    this.adapter = adapter
    setHasFixedSize(hasFixedSize)
    return this
}
