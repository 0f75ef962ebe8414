/*
 * A confirmation popup after a payout. Its text joins the amount, the channel name and the tip.
 * Its single button dismisses the popup and passes type back to callbackSuccess.
 */
package com.brivalio.v.show.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.TextView
import com.brivalio.v.show.R
import com.jingling.common.dialog.popupButton
import com.lxj.xpopup.core.CenterPopupView

/** The amount paid out and its channel (type 1 WeChat, else Alipay); the button hands type to callbackSuccess. */
@SuppressLint("ViewConstructor")
class MakePaymentDialog(
    activity: Activity,
    private val amount: String,
    private val type: Int,
    private val tip: String,
    adPosition: String,
    showAd: Boolean,
    private val callbackSuccess: (Int) -> Unit
) : CenterPopupView(activity) {
    override fun getImplLayoutId() = R.layout.popup_lottery

    override fun onCreate() {
        // For example, amount "0.3", type 1 and an empty tip give 0.3元已提现到微信; any other type, such
        // as 2, names 支付宝.
        popupImplView.findViewById<TextView>(R.id.popupText).text = amount + "元已提现到" + (if (type == 1) "微信" else "支付宝") + tip
        popupImplView.popupButton(R.id.popupButton1, "开心收下") { dismiss(); callbackSuccess(type) }
    }
}
