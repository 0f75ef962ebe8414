/*
 * A dialog announcing a red packet of bean's money. Open reports 1 and close reports 0 to the
 * callback from setOnResult, each after the dialog dismisses. The bean must come through the
 * three-argument show, because the view reads it when created.
 */
package com.brivalio.v.show.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.brivalio.v.show.R
import com.jingling.common.bean.caige.CaigeRedInfoBean
import com.jingling.common.dialog.popupButton

/** The red packet won: open gives 1, close 0. */
class CaigeRewardDialogFragment : DialogFragment() {
    /**
     * Starts as a no-op, so a dialog without setOnResult just closes.
     */
    private var onResult: (Int) -> Unit = {}
    /**
     * Kept only in a field. With no bean, for example after calling show(manager, tag) alone, the
     * text shows null where the amount goes.
     */
    private var bean: CaigeRedInfoBean? = null

    fun setOnResult(block: (Int) -> Unit) {
        onResult = block
    }

    fun show(manager: FragmentManager, tag: String, bean: CaigeRedInfoBean) {
        this.bean = bean
        show(manager, tag)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        inflater.inflate(R.layout.popup_lottery, container, false).apply {
            findViewById<TextView>(R.id.popupText).text = "恭喜获得" + bean?.money + "元红包"
            // dismiss runs before the callback, so the callback can open another dialog without
            // this one still on screen.
            popupButton(R.id.popupButton1, "开") { dismiss(); onResult(1) }
            popupButton(R.id.popupButton2, "关闭") { dismiss(); onResult(0) }
        }
}
