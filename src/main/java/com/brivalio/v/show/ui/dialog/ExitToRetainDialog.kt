/*
 * A popup that, when shown, builds and displays a separate XPopup confirm dialog on
 * dialog_exit_to_retain with the given title.
 */
package com.brivalio.v.show.ui.dialog

import android.annotation.SuppressLint
import androidx.fragment.app.FragmentActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.brivalio.v.show.R

@SuppressLint("ViewConstructor")
class ExitToRetainDialog(
    context: FragmentActivity,
    private val title: String,
    private val confirmCallback: () -> Unit
) : CenterPopupView(context) {
    /**
     * The returned view is that confirm dialog, not this CenterPopupView.
     */
    override fun show(): BasePopupView {
        val view = XPopup.Builder(context)
            .asConfirm(
                title, "",
                "", "",
                {
                    // 确定
                    dismiss()
                    confirmCallback()
                },
                null,false,
                R.layout.dialog_exit_to_retain
            )
        // No cancel listener is passed, so cancelling only closes the dialog.
        view.show()
        return view
    }
}
