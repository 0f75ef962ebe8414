/*
 * Binds the nine-grid lottery fragment's views by id once, at construction, for the fragment to
 * drive.
 */
package com.brivalio.v.show.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import com.brivalio.v.show.R

/** The binding of fragment_nine_lottery. */
class FragmentNineLotteryBinding(root: View) : ViewDataBinding(root) {
    /**
     * Lookups run in the constructor, so root must already hold every id; a missing one throws,
     * since these fields are non-null.
     */
    val startButton: ImageView = root.findViewById(R.id.startButton)
    val countDownTv: TextView = root.findViewById(R.id.countDownTv)
    val lavShouzhi: View = root.findViewById(R.id.lavShouzhi)
    val rootLayout: View = root.findViewById(R.id.rootLayout)
    val withdrawList: RecyclerView = root.findViewById(R.id.withdrawList)
    val extraButton: View = root.findViewById(R.id.extraButton)
}
