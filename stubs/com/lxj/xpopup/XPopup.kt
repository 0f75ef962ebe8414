// Stand-in for the XPopup popup library (not served by any registry): only the members the app calls.
package com.lxj.xpopup

import android.content.Context
import android.graphics.Color
import android.widget.TextView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class XPopup {
    class Builder(private val context: Context) {
        private var shadowColor = Color.parseColor("#80000000")

        /**
         * Ignores dark; the library would apply its dark popup colours.
         */
        fun isDarkTheme(dark: Boolean) = this

        /** The shadow colour behind the popup. */
        fun shadowBgColor(color: Int) = apply { shadowColor = color }

        /** Frees the popup's content once it closes; the stand-in holds nothing to free. */
        fun isDestroyOnDismiss(destroy: Boolean) = this

        fun asCustom(popup: BasePopupView): BasePopupView = popup.apply { setBackgroundColor(shadowColor) }

        fun asConfirm(
            title: CharSequence, content: CharSequence, cancelText: CharSequence?, confirmText: CharSequence?,
            confirmListener: OnConfirmListener?, cancelListener: OnCancelListener?, isHideCancel: Boolean, layoutId: Int
        ): BasePopupView = asCustom(ConfirmPopupView(context, layoutId) {
            text("tv_title", title)
            text("tv_content", content)
            text("tv_cancel", cancelText)?.apply {
                if (isHideCancel) visibility = android.view.View.GONE
                setOnClickListener { cancelListener?.onCancel(); dismiss() }
            }
            text("tv_confirm", confirmText)?.setOnClickListener { confirmListener?.onConfirm(); dismiss() }
        })
    }

    /** A confirm popup on the caller's layout, found by the ids tv_title, tv_content, tv_cancel, tv_confirm. */
    private class ConfirmPopupView(context: Context, private val layoutId: Int, private val setup: ConfirmPopupView.() -> Unit) :
        CenterPopupView(context) {
        override fun getImplLayoutId() = layoutId

        override fun onCreate() = setup()

        /** Finds the view of that id name, setting its text unless empty. */
        fun text(name: String, value: CharSequence?): TextView? =
            resources.getIdentifier(name, "id", context.packageName).takeIf { it != 0 }?.let { popupImplView.findViewById<TextView>(it) }?.apply {
                if (!value.isNullOrEmpty()) text = value
            }
    }
}
