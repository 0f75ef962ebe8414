/*
 * Hand-written bindings for the two withdraw panels. Setting a click handler wires the WeChat
 * switch and the buttons. Setting a view model starts observers that copy its LiveData into text
 * views and the switch state, and, for the red-packet panel, into the ad button's visibility.
 * Every observer uses lifecycleOwner, so it must be set before the view model, and each assignment
 * adds new observers on top of any earlier ones.
 */
package com.brivalio.v.show.databinding

import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.brivalio.v.show.R
import com.brivalio.v.show.ui.fragment.GoldCoinFragment
import com.brivalio.v.show.ui.fragment.RedPaperFragment
import com.brivalio.v.show.viewmodel.RedPaperViewModel

/** fragment_gold_coin.xml */
class FragmentGoldCoinBinding(root: View) : ViewDataBinding(root) {
    val rvRedPaper: RecyclerView = root.findViewById(R.id.rvRedPaper)

    var clickProxy: GoldCoinFragment.ClickProxy? = null
        set(click) {
            field = click
            // Checking the switch calls onSwitchOn and unchecking it onSwitchOff. This also fires
            // when switchState sets isChecked from the model, because the platform notifies
            // programmatic changes too.
            onSwitch({ click?.onSwitchOn() }, { click?.onSwitchOff() })
            onClick(R.id.btnWithdraw) { click?.onWithdrawClick() }
        }

    var vm: RedPaperViewModel? = null
        set(vm) {
            // A null view model returns before the field is assigned, so the previous one stays
            // and no observers are added.
            field = vm ?: return
            // tvNum shows userYbNum through wd_yb_num, while tvYuan shows ybToYuanText
            // unformatted.
            text(R.id.tvNum, vm.userYbNum, R.string.wd_yb_num)
            text(R.id.tvYuan, vm.ybToYuanText)
            switchState(vm)
        }
}

/** fragment_red_paper.xml */
class FragmentRedPaperBinding(root: View) : ViewDataBinding(root) {
    val rvRedPaper: RecyclerView = root.findViewById(R.id.rvRedPaper)

    var click: RedPaperFragment.ClickHandler? = null
        set(click) {
            field = click
            onSwitch({ click?.onSwitchOn() }, { click?.onSwitchOff() })
            onClick(R.id.btnWithdraw) { click?.onWithdrawClick() }
            onClick(R.id.btnAd) { click?.onAdButtonClick() }
        }

    var viewModel: RedPaperViewModel? = null
        set(vm) {
            field = vm ?: return
            // In this panel the format wraps tvYuan, while the yuanbao panel formats tvNum
            // instead.
            text(R.id.tvYuan, vm.goldToYuanText, R.string.wd_gold_yuan)
            text(R.id.tvNum, vm.userGoldNumText)
            text(R.id.tvTiXian, vm.tiXianText)
            text(R.id.btnWithdraw, vm.withdrawButtonText)
            switchState(vm)
            val ad = root.findViewById<View>(R.id.btnAd)
            // The ad button shows only when sjtxSwitch is true and sjtxTodayState is not true. For
            // example, switch true and today null gives VISIBLE, while today true gives GONE. The
            // emitted value is ignored and both fields are read fresh.
            val showAd = { _: Boolean -> ad.visibility = if (vm.sjtxSwitch.value == true && vm.sjtxTodayState.value != true) View.VISIBLE else View.GONE }
            // Both sources share one lambda, so a change in either recomputes visibility from the
            // pair.
            vm.sjtxSwitch.observe(lifecycleOwner!!, showAd)
            vm.sjtxTodayState.observe(lifecycleOwner!!, showAd)
        }
}

/** Shows data in the text view id, through the format string when given. */
private fun ViewDataBinding.text(id: Int, data: LiveData<String>, format: Int = 0) =
    data.observe(lifecycleOwner!!) { root.findViewById<TextView>(id).text = if (format == 0) it else root.context.getString(format, it) }

private fun ViewDataBinding.onClick(id: Int, click: () -> Unit) = root.findViewById<View>(id).setOnClickListener { click() }

/** The WeChat switch: on for WeChat, off for Alipay. */
private fun ViewDataBinding.onSwitch(on: () -> Unit, off: () -> Unit) =
    root.findViewById<Switch>(R.id.swWechat).setOnCheckedChangeListener { _, checked -> if (checked) on() else off() }

/**
 * Model to view only: the switch follows withdrawWithWechat and withdrawEnabled, with null treated
 * as false.
 */
private fun ViewDataBinding.switchState(vm: RedPaperViewModel) {
    val switch = root.findViewById<Switch>(R.id.swWechat)
    vm.withdrawWithWechat.observe(lifecycleOwner!!) { switch.isChecked = it == true }
    vm.withdrawEnabled.observe(lifecycleOwner!!) { switch.isEnabled = it == true }
}
