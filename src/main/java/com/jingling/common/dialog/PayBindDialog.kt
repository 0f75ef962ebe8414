/*
 * Builds a centered popup on the popup_lottery layout that asks which payout account to bind.
 * onCreate fills popupText from withdrawType, where any value other than 1 reads as Alipay. It
 * then reveals three buttons through popupButton. Each button dismisses the popup before it runs
 * its callback, which is onPick with 1 or 2, or onClose. A button stays hidden in the layout until
 * popupButton makes it visible.
 */
package com.jingling.common.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.view.View
import android.widget.TextView
import com.brivalio.v.show.R
import com.lxj.xpopup.core.CenterPopupView

/** Shows the button id of popup_lottery with text; a click runs click. */
fun View.popupButton(id: Int, text: String, click: () -> Unit) = findViewById<TextView>(id).apply {
    this.text = text
    visibility = View.VISIBLE
    setOnClickListener { click() }
}

/** Asks for the channel to bind: onPick(1) WeChat, onPick(2) Alipay; close runs onClose. */
@SuppressLint("ViewConstructor")
class PayBindDialog(
    activity: Activity,
    private val withdrawType: Int,
    private val onPick: (Int) -> Unit,
    private val onClose: () -> Unit
) : CenterPopupView(activity) {
    override fun getImplLayoutId() = R.layout.popup_lottery

    override fun onCreate() {
        popupImplView.findViewById<TextView>(R.id.popupText).text = "提现到" + (if (withdrawType == 1) "微信" else "支付宝") + "，请先绑定账号"
        popupImplView.popupButton(R.id.popupButton1, "绑定微信") { dismiss(); onPick(1) }
        popupImplView.popupButton(R.id.popupButton2, "绑定支付宝") { dismiss(); onPick(2) }
        popupImplView.popupButton(R.id.popupButton3, "关闭") { dismiss(); onClose() }
    }
}
