/*
 * Runs a nine-cell lottery dialog and then turns its result into a withdrawal. initView sizes the
 * window, loads data and config, and may start an auto countdown. Tapping start, or the countdown
 * going below zero, shows a reward video, and its DpRewardEvent at position 1091 calls
 * resetLottery. When finishLiveData fires and the bean's money is positive, doWithdraw runs a
 * chain of Zfb binding, Wx binding, captcha or phone verification, then the withdraw request. Each
 * bind or verify observer updates the bean's flags and calls doWithdraw again, so the chain picks
 * up where it stopped.
 */
package com.brivalio.v.show.ui.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager

import com.jingling.common.bean.LotteryData
import com.jingling.common.bean.RewardVideoParam
import com.jingling.common.bean.WithdrawResult
import com.jingling.common.bean.YIDunAuthBean
import com.jingling.common.bean.caige.CaigeRedInfoBean
import com.jingling.common.bean.tx.WechatBean
import com.jingling.common.constant.ModelRequestType
import com.jingling.common.dialog.PayBindDialog
import com.jingling.common.event.DpRewardEvent
import com.jingling.common.event.WechatBindEvent
import com.jingling.common.helper.ToastHelper
import com.jingling.common.model.videoshow.YiDunVerifyModel
import com.jingling.mvvm.base.BaseVmDbDialogFragment
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.brivalio.v.show.R
import com.brivalio.v.show.adapter.NineLotteryAdapter
import com.brivalio.v.show.databinding.FragmentNineLotteryBinding
import com.brivalio.v.show.viewmodel.NineLotteryViewModel
import com.brivalio.v.show.viewmodel.ToolQuizViewModel
import com.brivalio.v.show.viewmodel.WithdrawBaseViewModel

import me.hgj.jetpackmvvm.ext.view.gone
import me.hgj.jetpackmvvm.ext.view.invisible
import me.hgj.jetpackmvvm.ext.view.visible

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.AppConfigHolder
import unnamed.ClickUtils
import unnamed.RequestFailure
import unnamed.RewardVideoHelper
import unnamed.ScreenUtils
import unnamed.StatusBarUtil
import unnamed.TaskRunnable
import unnamed.TaskUtils
import unnamed.TimeUtils

/**
 * 九宫格抽奖
 */
class NineLotteryFragment(
    val reportCallback: (Int) -> Unit = {}
) : BaseVmDbDialogFragment<NineLotteryViewModel, FragmentNineLotteryBinding>() {

    val TAG = "WithdrawViewModel"

    // Stays null until configLiveData brings non-empty cjData, so earlier notifyDataSetChanged
    // calls through adapter?. do nothing.
    private var adapter: NineLotteryAdapter? = null
    // 红包 dialog
    private var rewardDialog: CaigeRewardDialogFragment? = null

    // Kept so that a second showPayBindDialog call can dismiss a popup that is still showing
    // before it builds a new one.
    private var payBindPopup: BasePopupView? = null

    // Set to the current time when option 2 is picked in the bind popup, and overwritten with
    // endTime minus that value when the Zfb bind result is 200.
    private var startTime: Long = 0

    override fun createObserver() {
        // 抽奖配置
        mViewModel.configLiveData.observe(this) {
            // jlspNum is parsed as an Int, and null or non-numeric text counts as 0. For example
            // "3" gives nine_lottery_start, while "0" or "abc" gives nine_lottery_start_no_ad.
            mDatabind.startButton.setImageResource(
                when ((it.jlspNum?.toIntOrNull() ?: 0) > 0) {
                    true -> R.mipmap.nine_lottery_start
                    false -> R.mipmap.nine_lottery_start_no_ad
                }
            )
            if (!it.cjData.isNullOrEmpty()) {
                setupAdapter(it.dataList!!)
            }
        }
        // 提现数据
        mViewModel.beanLiveData.observe(this) {
            // Each new withdraw bean reloads the config, so the start image and the cells follow
            // the latest bean.
            mViewModel.loadConfig()
        }
        // 红包信息
        mViewModel.redInfoLiveData.observe(viewLifecycleOwner) {
            showRewardDialog(it)
        }
        // 数据更改
        mViewModel.adapterLiveData.observe(this) {
            adapter?.notifyDataSetChanged()
        }
        // 自动抽奖倒计时
        mViewModel.countdownLiveData.observe(this) {
            // Zero hides the label without ending the countdown; only a negative value ends it.
            // The sequence 2, 1, 0, -1 shows "2 S", then "1 S", hides the label at 0, and calls
            // finishCountdown at -1.
            if (it >= 0) {
                mDatabind.apply {
                    countDownTv.text = "$it S后自动抽奖"
                    countDownTv.visibility = if (it <= 0) View.GONE else View.VISIBLE
                }
            } else {
                finishCountdown()
            }
        }
        // 抽奖结束
        mViewModel.finishLiveData.observe(this) {
            Log.d("TAG---", "mViewModel.lotteryFinish")
            val config = mViewModel.configLiveData.value

            // Clears the highlight on the cell at the view model's current index before the
            // withdraw check runs.
            val bean = config?.dataList?.get(mViewModel.getCurrentIndex())
            bean?.isSelect = false
            adapter?.notifyDataSetChanged()
            // The withdraw check is deferred through TaskUtils.post. Each deferred block first
            // checks isFragmentDestroy, because the fragment may be gone by the time it runs.
            TaskUtils.post(object : TaskRunnable() {
                override fun run() {
                    if (isFragmentDestroy) {
                        Log.d(TAG, "run() called")
                        return
                    }
                    val bean = mViewModel.beanLiveData.value
                    // 可提现金额
                    val money = bean?.money?.toFloatOrNull() ?: 0f
                    // money is parsed as a Float, and null or unparsable text counts as 0. A zero
                    // result skips withdrawal and instead reports 0 and refreshes after 200 ms.
                    if (money > 0) {
                        doWithdraw()
                    } else {
                        TaskUtils.postDelayed(object : TaskRunnable() {
                            override fun run() {
                                if (isFragmentDestroy) {
                                    return
                                }
                                reportCallback.invoke(0)
                                triggerRefresh(Any())
                            }
                        }, 200L)
                    }
                }
            })
        }
        mViewModel.listLiveData.observe(this) {
            if (it.isNotEmpty()) {
                // A non-empty list must hold at least two entries, and its first two go to
                // submitCredentials. An empty list starts the bindAlipay flow.
                mViewModel.submitCredentials(it[0], it[1])
            } else {
                mViewModel.bindAlipay(requireActivity())
            }
        }
        // 验证结果
        mViewModel.verifyLiveData.observe(this) {
            val bean = mViewModel.beanLiveData.value
            // Clearing isVerifyPhone keeps checkNeedVerify from asking for phone verification
            // again when doWithdraw re-enters.
            bean?.isVerifyPhone = false
            // 继续提现
            doWithdraw()
        }
        // When the view model reports a dismissed dialog, the fragment refreshes.
        mViewModel.setDialogCallback(object : WithdrawBaseViewModel.DismissListener {
            override fun onDismiss() {
                Log.e("zhangsan", "消失了...")
                triggerRefresh(Any())
            }
        })
        // 微信绑定结果
        mViewModel.wechatLiveData.observe(this) {
            Log.e("zhangsan", "绑定微信成功---")
            // Any value that is not a WechatBean counts as a failure and reopens the bind popup.
            if (it is WechatBean){
                mViewModel.beanLiveData.value?.bindWx = true
                ToastHelper.showToast("微信绑定成功")
                doWithdraw()
            }else{
                showPayBindDialog()
                ToastHelper.showToast("绑定失败，请稍后再试！")
            }
        }
        // 支付宝绑定结果
        mViewModel.alipayLiveData.observe(this) {
            // Only the code 200 counts as a successful bind; every other value reopens the bind
            // popup.
            if (it == 200) {
                val endTime: Long = TimeUtils.getCurrentTime()
                startTime = endTime - startTime
                mViewModel.beanLiveData.value?.bindZfb = true
                ToastHelper.showToast("支付宝绑定成功")
                Log.d(TAG, "Nine 支付宝绑定成功")
                doWithdraw()
            } else {
                showPayBindDialog()
                ToastHelper.showToast("支付宝绑定失败")
                Log.d(TAG, "Nine 支付宝绑定失败")
            }
        }
        //提现结果
        mViewModel.resultLiveData.observe(this) {
            when (it) {
                is YiDunVerifyModel.Result -> {
                    // 完成易盾验证
                    val bean = mViewModel.beanLiveData.value
                    // checkNeedVerify asks for captcha before phone. Clearing the captcha flag
                    // here can therefore lead the next doWithdraw into phone verification if
                    // isVerifyPhone is still true.
                    bean?.isVerifyCaptcha = false
                    Log.d(TAG, "mViewModel.withdrawResultModel.observe 易盾校验成功")
                    doWithdraw()
                }
                is YIDunAuthBean.Result -> {
                    // 完成手机验证
                    val bean = mViewModel.beanLiveData.value
                    bean?.isVerifyPhone = false
                    doWithdraw()
                }
                is WithdrawResult -> {
                    // The amount shown comes from getWithdrawAmount, not from the bean's money
                    // string.
                    showWithdrawSuccessDialog(mViewModel.getWithdrawAmount())
                    Log.d(TAG, "mViewModel.withdrawResultModel.observe 提现成功")
                    triggerRefresh(Any())
                }
                is RequestFailure -> {
                    // Every failure shows its message and refreshes, whatever its requestType.
                    Log.d(TAG, "mViewModel.withdrawResultModel.observe 失败")
                    ToastHelper.showToast(it.errorMessage)
                    when (it.requestType) {
                        ModelRequestType.NEW_YI_DUN_VERIFY_MODEL.ordinal,
                        ModelRequestType.NEW_USER_AUTH_MODEL.ordinal,
                        ModelRequestType.NEW_YI_DUN_VERIFY_ERROR_MODEL.ordinal -> {
                        }
                        ModelRequestType.NEW_TI_XIAN_MODEL.ordinal -> {}
                    }
                    triggerRefresh(Any())
                }
            }
        }
    }

    // Picks the payout route and either starts a bind step, starts a verification, or sends the
    // withdraw request. Bind and verify results re-enter this method until withdraw is called. It
    // also sets withdrawType, which showPayBindDialog and showWithdrawSuccessDialog read later.
    private fun doWithdraw() {
        val bean = mViewModel.beanLiveData.value
        val money = bean?.money?.toFloatOrNull() ?: 0f
        // 金额小于 0.1 时，需要绑定支付宝
        if (money < 0.1  && bean?.bindZfb == false) {
            // Only an explicit bindZfb of false triggers binding here; null does not. For example,
            // money "0.05" with bindZfb false calls goBindZfb and returns.
            withdrawType = 2
            mViewModel.goBindZfb()
            return
        }
        // Below 0.1 the payout always uses type 2. From 0.1 upward, the route depends on which
        // account is bound.
        val restMoney = mViewModel.getWithdrawAmount()
        if (restMoney < 0.1) {
            // The request goes out only when no verification was started; otherwise the
            // verification result calls doWithdraw again.
            if (!checkNeedVerify()) {
                withdrawType = 2
                mViewModel.withdraw(bean?.money!!, bean?.withdrawId.toString(), bean?.type.toString(), "2", withdrawType.toString())
            }
        } else {
            // Both flags must be explicitly false to start Wx binding. For example, an amount of
            // 5.0 with both flags false calls bindWechat with withdrawType 1.
            if (bean?.bindZfb == false && bean.bindWx == false) {
                withdrawType = 1
                mViewModel.bindWechat(WechatBindEvent.INSTANCE)
                return
            }
            // bindWx true gives type 1, and false or null gives type 2. For example, bindZfb true
            // with bindWx null withdraws with type 2.
            withdrawType = if (bean?.bindWx == true) 1 else 2
            if (!checkNeedVerify()) {
                mViewModel.withdraw(bean?.money ?: "0", bean?.withdrawId.toString(), bean?.type.toString(), "2", withdrawType.toString())
            }
        }
    }

    /**
     * 红包弹窗
     */
    private fun showRewardDialog(bean: CaigeRedInfoBean) {
        if (rewardDialog == null) {
            rewardDialog = CaigeRewardDialogFragment()
            // The dialog and its result callback are built only on the first call, so the callback
            // reads the red packet now shown from the live data rather than the first call's bean.
            rewardDialog?.setOnResult {
                if (it == 1) {
                    // The red id is saved before the reward video at position 1090 is shown.
                    // onDpRewardEvent does not act on that position.
                    ToolQuizViewModel.saveRedId(mViewModel.redInfoLiveData.value?.red_id)
                    val param = RewardVideoParam()
                    param.position = 1090
                    param.type = 16000
                    RewardVideoHelper.showRewardVideo(activity, param)
                    triggerRefresh(Any())
                }
            }
        }
        rewardDialog?.show(childFragmentManager, "首页短视频界面", bean)
    }

    /**
     * 结束倒计时
     */
    private fun finishCountdown() {
        // Hides the label with invisible so it keeps its space, and hides lavShouzhi. It then
        // shows the video at position 1091, whose reward event calls resetLottery.
        mViewModel.stopCountdown()
        if (mDatabind.countDownTv.visibility == View.VISIBLE) {
            mDatabind.countDownTv.invisible()
        }
        mDatabind.lavShouzhi.gone()
        val param = RewardVideoParam()
        param.position = 1091
        param.type = 16000
        RewardVideoHelper.showRewardVideo(activity, param)
    }

    // Runs after the position 1091 reward event. It disables the start button with the unable
    // image, stops the countdown and resets with "0", "2", where initView used "0", "1".
    private fun resetLottery() {
        mDatabind.startButton.isEnabled = false
        mDatabind.startButton.setImageResource(R.mipmap.nine_lottery_start_ad_unable)
        if (mDatabind.countDownTv.visibility == View.VISIBLE) {
            mDatabind.countDownTv.invisible()
        }
        mViewModel.stopCountdown()
        mViewModel.resetLottery("0", "2")
    }

    override fun initView(savedInstanceState: Bundle?) {
        // Paired with unregister in onDestroy, so DpRewardEvent reaches this fragment only between
        // those two calls.
        EventBus.getDefault().register(this)
        mDatabind.lavShouzhi.visible()
        dialog?.let { dialog ->
            StatusBarUtil.transparentWindow(dialog.window)
            dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The window and rootLayout both take the screen height plus 200, so the root fills
            // the window.
            val attributes = dialog.window?.attributes!!.apply {
                // The window's own dim is zeroed; the darkening comes from rootLayout's
                // background, which is black at alpha 0xD9, about 85% opaque.
                dimAmount = 0f
                height = ScreenUtils.getScreenHeight(activity) + 200
            }
            dialog.window?.attributes = attributes
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        }
        mDatabind.rootLayout.layoutParams = mDatabind.rootLayout.layoutParams.apply {
            width = ScreenUtils.getScreenWidth(activity)
            height = ScreenUtils.getScreenHeight(activity) + 200
        }
        mDatabind.rootLayout.setBackgroundColor(Color.parseColor("#D9000000"))
        // The view model gets this fragment before loadData, and the lottery reset follows the
        // load request.
        mViewModel.init(this)
        mViewModel.loadData()
        mViewModel.resetLottery("0", "1")

        activity?.let {
            StatusBarUtil.transparentStatusBar(it)
            StatusBarUtil.adjustStatusBarText(activity)
        }

        // 自动抽奖计时
        val autoCountdown = (AppConfigHolder.config?.auto_jump_time ?: 0) * 1000L
        // auto_jump_time is multiplied by 1000, and a missing config counts as 0. For example, 5
        // gives 5000, so the label shows and the countdown starts. Zero or less hides the label
        // and never starts it.
        mDatabind.countDownTv.visibility = if (autoCountdown <= 0) View.GONE else View.VISIBLE
        if (autoCountdown > 0) {
            mViewModel.startCountdown()
        }

        // 开始 按钮
        mDatabind.startButton.setOnClickListener {
            // 防双击
            if (ClickUtils.canClick()) {
                // A tap ends the countdown the same way expiry does, and ClickUtils.canClick drops
                // repeated taps.
                finishCountdown()
            }
        }
        // 额外 按钮
        mDatabind.extraButton.setOnClickListener {
            // 防双击
            if (!ClickUtils.canClick()) {
                return@setOnClickListener
            }
            // The extra button does nothing but refresh.
            triggerRefresh(Any())
        }
    }

    override fun layoutId(): Int = R.layout.fragment_nine_lottery

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDpRewardEvent(event: DpRewardEvent?) {
        // Events that arrive after the activity is destroyed are ignored. Only position 1091,
        // which finishCountdown uses, stores the reward type and data and resets the lottery.
        if (activity?.isDestroyed == true) return
        if (event != null && event.position == 1091) {
            ToolQuizViewModel.updateRewardType(2)
            ToolQuizViewModel.updateRewardData(event.rewardData)
            resetLottery()
        }
    }

    // Every config emission with cells builds a new adapter that replaces the old one on
    // withdrawList.
    private fun setupAdapter(list: List<LotteryData>) {
        adapter = NineLotteryAdapter(context, list)
        mDatabind.withdrawList.adapter = adapter
    }

    /**
     * 验证
     */
    private fun checkNeedVerify(): Boolean {
        // Returns true only when it has started a verification, which tells doWithdraw not to send
        // the request yet. A null bean returns false, and captcha is checked before phone.
        val bean = mViewModel.beanLiveData.value ?: return false
        return when {
            bean.isVerifyCaptcha == true -> {
                Log.d(TAG, "checkIsNeedVerify() called 行为验证")
                mViewModel.verifyCaptcha(requireActivity(), bean.captchaId, bean.verifyMode)
                true
            }

            bean.isVerifyPhone == true -> {
                Log.d(TAG, "checkIsNeedVerify() called 手机验证")
                mViewModel.verifyPhone(requireActivity())
                true
            }

            else -> false
        }
    }

    fun showPayBindDialog() {
        val fragmentActivity = activity ?: return
        // The popup receives the current withdrawType. Picking option 2 starts Zfb binding, and
        // the close callback clears the dialog-showing state and refreshes.
        if (payBindPopup != null && payBindPopup?.isShow == true) {
            payBindPopup?.dismiss()
        }
        val builder = XPopup.Builder(fragmentActivity)
        val popupView = PayBindDialog(fragmentActivity, withdrawType, { position ->
            // 选择支付宝绑定
            if (position == 2) {
                startTime = TimeUtils.getCurrentTime()
                mViewModel.goBindZfb()
            }
        }, {
            setDialogShowing(false)
            triggerRefresh(Any())
        })
        builder.asCustom(popupView)
        payBindPopup = popupView
        popupView.show()
    }

    /**
     * 本次提现方式  1、微信   2、支付宝
     */
    private var withdrawType = 2

    // 提现成功
    private fun showWithdrawSuccessDialog(amount: Double?) {
        // withdrawType 2 maps to 0 and every other value to 1. reportCallback(1) fires only when
        // the dialog's result is 0 or 1, while the refresh happens on every result.
        val activity = activity ?: return
        XPopup.Builder(activity)
            .shadowBgColor(Color.parseColor("#cc000000"))
            .apply {
                val successDialog = MakePaymentDialog(
                    activity,
                    amount.toString(),
                    if (withdrawType == 2) 0 else 1,
                    "",
                    "九宫格抽现金底部",
                    true,
                    callbackSuccess = {
                        if (it == 0 || it == 1) {
                            reportCallback.invoke(1)
                        }
                        triggerRefresh(Any())
                    }
                )
                asCustom(successDialog)
                successDialog.show()
            }
    }
}
