/*
 * Hand-written binding for the drama unlock dialog. It looks its views up once, at construction,
 * and wires clicks and ad visibility through property setters.
 */
package com.brivalio.v.show.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import com.brivalio.v.show.R
import com.brivalio.v.show.ui.dialog.DramaUnlockDialog

class DialogUnlockDramaBinding(root: View) : ViewDataBinding(root) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val btnUnlock: View = root.findViewById(R.id.btnUnlock)
    val unlockCountText: TextView = root.findViewById(R.id.unlockCountText)
    val tipText: TextView = root.findViewById(R.id.tipText)

    var click: DramaUnlockDialog.UnlockClickHandler? = null
        set(value) {
            field = value
            // Setting click replaces both listeners. The lambdas hold the value passed in, so
            // setting null leaves listeners that do nothing.
            btnUnlock.setOnClickListener { value?.onUnlockClick() }
            root.findViewById<View>(R.id.btnClose).setOnClickListener { value?.onCloseClick() }
        }

    /**
     * The initial false does not run the setter, so the ad container keeps its layout visibility
     * until hideAd is first assigned; true then gives GONE, which takes no space.
     */
    var hideAd = false
        set(value) {
            field = value
            adContainer.visibility = if (value) View.GONE else View.VISIBLE
        }
}
