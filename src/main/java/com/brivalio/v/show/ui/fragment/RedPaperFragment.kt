/*
 * Drives the red-packet withdrawal screen. It shows the payout tiers from the shared red-paper
 * result in a grid and copies the selected tier's fields into this fragment. On the withdraw
 * button it runs a chain of checks before asking the view model to pay out. The chain goes unlock
 * state, balance, daily payout count, account binding and the per-tier video quota, then ends in a
 * captcha, a phone-number auth or a direct request, chosen by the tier's flags. Results come back
 * asynchronously through LiveData on the shared app view model and through EventBus reward events,
 * and these callbacks read the selection fields as last set by the list observer or an item click.
 */
package com.brivalio.v.show.ui.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.text.method.ScrollingMovementMethod
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.jingling.ad.msdk.presenter.BestInterFullRewardAdPresenter
import com.jingling.common.app.AppConfig
import com.jingling.common.app.appViewModel
import com.jingling.common.dialog.VerifyDialog
import com.jingling.common.event.RewardEvent
import com.jingling.common.event.RewardEventCode
import com.jingling.common.helper.ToastHelper
import com.jingling.common.model.videoshow.RedPaperModel
import com.jingling.mvvm.base.BaseDbFragment
import com.jingling.mvvm.ext.setupRecyclerView
import com.lxj.xpopup.XPopup
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import com.brivalio.v.auth.yidun.YiDunAuthHelper
import com.brivalio.v.show.R
import com.brivalio.v.show.adapter.RedPaperAdapter
import com.brivalio.v.show.databinding.FragmentRedPaperBinding
import com.brivalio.v.show.ui.dialog.AddWithDrawNumDialog
import com.brivalio.v.show.viewmodel.RedPaperViewModel

import me.hgj.jetpackmvvm.ext.view.gone

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import unnamed.AdManager
import unnamed.AdParams
import unnamed.AdSwitch
import unnamed.DialogHelper
import unnamed.Logger
import unnamed.RewardAdCallback
import unnamed.RewardAdRequest
import unnamed.SpUtil
import unnamed.StatHelper
import unnamed.WechatLoginHelper

/**
 * Setup is split across the base-class hooks: initView binds and registers, createObserver wires
 * the LiveData sources, and initData builds the captcha listener.
 */
class RedPaperFragment : BaseDbFragment<RedPaperViewModel, FragmentRedPaperBinding>() {

    private val redPaperAdapter: RedPaperAdapter by lazy { RedPaperAdapter() }
    override fun layoutId() = R.layout.fragment_red_paper

    /**
     * Set by startAuth after its first non-one-key verify launch; the one-key path ignores it.
     */
    private var loginRequested = false //登录了一次之后，不再重复登录

    //提现数据
    private var money = 0.00
    /**
     * Balance in yuan, parsed from the red-paper result; a tier whose money exceeds it is refused
     * with a toast.
     */
    private var goldToYuan = 0.0
    private var withdrawType = ""
    private var withdrawId = ""
    /**
     * Remaining payout count from payNum1; zero or less blocks withdrawal.
     */
    private var payNum = 0
    private var explText = ""
    /**
     * Videos watched today, raised by VIDEO_REWARD events and by item clicks, and compared against
     * needVideo in doWithdraw.
     */
    private var dayVideoCount = 0
    private var needVideo = 0
    private var verifyPhone = false
    /**
     * Its isBig flag decides whether an explanation dialog comes before the captcha or phone auth.
     */
    private var selectedGold: RedPaperModel.Result.LList.UserGold? = null
    //验证码
    private var captchaId = ""
    private var verifyMode = ""
    /**
     * Server switch; the captcha is used only when this is true and captchaId is non-empty.
     */
    private var verifyCaptcha = false

    private var withDrawDialog: AddWithDrawNumDialog? = null
    private var captchaListener: CaptchaListener? = null
    /**
     * String form of the last applied tier list. An equal list skips re-selection, so a refresh
     * keeps the user's choice; requestWithdraw clears it so the next result resets the selection
     * to tier 0.
     */
    private var lastGoldListJson = ""
    /**
     * True after a tier below 0.3 was selected; read and reset by checkMoneyThreshold.
     */
    private var lowMoneyFlag = false
    /**
     * Copy of result.sjtxToday; while true, the ad button does nothing.
     */
    private var sjtxToday = false
    private lateinit var permissionLauncher: ActivityResultLauncher<String>

    private val tag = "RedPaperFragment"

    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.click = ClickHandler()
        mDatabind.viewModel = mViewModel
        // The guard keeps a recreated view from registering twice; unregistering happens in
        // onDestroy, not when the view goes.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        // Registered during setup, as the Activity Result API requires, so that launch() in
        // withdrawWithPermission is valid later.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            handlePermissionResult(isGranted)
        }

        // With the phone-state permission already held, a non-one-key verify without auto check
        // starts, at most once per fragment instance.
        if (ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startAuth(isOneKey = false, autoCheck = false)
        }

        initRecyclerView()
    }

    private fun handlePermissionResult(isGranted: Boolean) {
        if (!isGranted) {
            ToastHelper.showToast("缺少该权限可能导致一键验证失败!")
        }
        // One-key auth still starts when the permission is denied, as it does with it granted; the
        // toast only warns that it may fail.
        startAuth(isOneKey = true, autoCheck = true)
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun createObserver() {

        // Answer to verifyCaptchaResult. On success the flow continues with phone auth when the
        // tier needs it, and otherwise pays out directly.
        mViewModel.verifyResult.observe(viewLifecycleOwner) {
            if (it.result == true) {
                if (verifyPhone) {
                    withdrawWithPermission()
                } else {
                    requestWithdraw()
                }
            } else ToastHelper.showToast("验证失败")
        }

        //红包数据
        appViewModel().redPaperResult.observeInFragment(this) { result ->
            if (isFragmentDestroy()) return@observeInFragment
            // An empty tier list is skipped entirely, so no field below changes and withdrawId can
            // stay empty.
            if (result.lList.userGoldList.isEmpty()) return@observeInFragment
            verifyCaptcha = result.isVerifyCaptcha
            mViewModel.goldToYuanText.value = result.goldToYuan
            goldToYuan = result.goldToYuan.toDouble()
            mViewModel.userGoldNumText.value = "≈${result.userGoldNum}个"
            mViewModel.glGuiZeUrl.value = result.glGuiZeUrl
            mViewModel.tiXianText.value = "今日已有${result.tiXianTaDayNum}人提现"
            mViewModel.sjtxSwitch.value = result.sjtxSwitch
            // Once true, for example after an UNLOCK_WITHDRAW reward, the state is not overwritten
            // by a later result that reports false.
            if (mViewModel.sjtxTodayState.value != true) {
                mViewModel.sjtxTodayState.value = result.sjtxToday
            }
            sjtxToday = result.sjtxToday
            payNum = result.payNum1
            // The fields above refresh on every result; the tier selection below is reset only
            // when the list text differs.
            if (lastGoldListJson == result.lList.userGoldList.toString()) return@observeInFragment
            lastGoldListJson = result.lList.userGoldList.toString()
            redPaperAdapter.run {
                setList(result.lList.userGoldList)
                // Tier 0 becomes selected and its fields are copied as an item click does, except
                // that dayVideo replaces dayVideoCount outright here.
                data[0].isSelect = true
                notifyDataSetChanged()
                selectedGold = result.lList.userGoldList[0]
                withdrawId = result.lList.userGoldList[0].withdrawId
                withdrawType = result.lList.userGoldList[0].type
                money = result.lList.userGoldList[0].money
                mViewModel.showMoney.value = result.lList.userGoldList[0].showMoney
                explText = result.lList.userGoldList[0].explText
                verifyPhone = result.lList.userGoldList[0].isVerifyPhone == 1
                captchaId = result.lList.userGoldList[0].captchaId
                verifyMode = result.lList.userGoldList[0].verifyMode
                dayVideoCount = result.lList.userGoldList[0].dayVideo
                needVideo = result.lList.userGoldList[0].needVideo
                updateWithdrawButton()
                checkMoneyThreshold(result.lList.userGoldList[0].money)
            }
        }

        appViewModel().wechatAuthCode.observeInFragment(this) { code ->
            if (isFragmentDestroy()) return@observeInFragment
            // The code from the WeChat login started in onWithdrawClick is exchanged through the
            // view model.
            mViewModel.requestWxAccessToken(
                wxAppId = "YOUR_WX_APP_ID",
                code = code,
                wxGrandType = "authorization_code"
            )
        }

        mViewModel.authCodeResult.observe(viewLifecycleOwner) {
            if (isFragmentDestroy()) return@observe
            DialogHelper.getInstance().showMessageDialog(it, activity)
        }

        // Withdraw requests posted to the shared view model run with their own id, type and
        // amount, not with this fragment's selection.
        appViewModel().withdrawParams.observeInFragment(this) { params ->
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.withdrawWithParams(params.withdrawId, params.withdrawType, params.withdrawMoney)
        }

        appViewModel().yidunAuth.observeInFragment(this) { authModel ->
            if (isFragmentDestroy()) return@observeInFragment
            // Tokens from the phone auth helper bind the account through the view model.
            mViewModel.bindAccount(authModel.token, authModel.accessToken)
        }

        // True means phone auth passed, and the payout proceeds only if withdrawWithPermission
        // stored the flag. False relaunches verify without auto check.
        appViewModel().withdrawAuth.observeInFragment(this) { isAuth ->
            if (isFragmentDestroy()) return@observeInFragment
            if (isAuth == true) {
                if (SpUtil.getBoolean("IS_RED_PAPER_WITH_DRAW")) requestWithdraw()
            } else {
                YiDunAuthHelper.getInstance().launchVerify(mActivity, false)
            }
        }
    }

    override fun initData() {
        // Built only once, so every captcha started by showCaptcha shares this listener.
        if (captchaListener == null) {
            captchaListener = object : CaptchaListener {
                override fun onClose(closeType: Captcha.CloseType) {
                    when (closeType) {
                        Captcha.CloseType.VERIFY_SUCCESS_CLOSE -> Logger.d(tag,"YiDunVerify onClose 校验通过，流程自动关闭 ")
                        Captcha.CloseType.USER_CLOSE -> Logger.d(tag,"YiDunVerify onClose 用户关闭验证码 ")
                        Captcha.CloseType.TIP_CLOSE -> Logger.d(tag,"YiDunVerify onClose loading关闭")
                        else -> {}
                    }
                }

                override fun onError(code: Int, message: String) {
                    Logger.d(tag,"YiDunVerify code = $code msg = $message")
                }

                override fun onReady() {
                    Logger.d(tag,"YiDunVerify onReady")
                }

                override fun onValidate(result: String, validate: String, msg: String) {
                    Logger.d(tag,"YiDunVerify result = $result validate = $validate msg = $msg")
                    // The token goes to the view model whether or not it is empty; the
                    // verifyResult observer decides the next step.
                    mViewModel.verifyCaptchaResult(validate,captchaId)
                    if (!TextUtils.isEmpty(validate)) {
                        Logger.d(tag,"YiDunVerify 验证成功 ")
                    } else {
                        Logger.d(tag,"YiDunVerify 验证失败 ")
                        ToastHelper.showToast("验证失败")
                    }
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initRecyclerView() {
        // Tiers are laid out in a three-column grid.
        mDatabind.rvRedPaper.setupRecyclerView(GridLayoutManager(context, 3), redPaperAdapter, false)
        redPaperAdapter.setOnItemClickListener { _, _, position ->
            redPaperAdapter.data.also { list ->
                selectedGold = list[position]
                withdrawId = list[position].withdrawId
                withdrawType = list[position].type
                money = list[position].money
                mViewModel.showMoney.value = list[position].showMoney
                explText = list[position].explText
                verifyPhone = list[position].isVerifyPhone == 1

                captchaId = list[position].captchaId
                verifyMode = list[position].verifyMode
                // dayVideoCount only grows here: with a count of 3, an item dayVideo of 1 keeps 3
                // and an item dayVideo of 5 sets 5.
                if (dayVideoCount <= list[position].dayVideo) {
                    dayVideoCount = list[position].dayVideo
                }
                needVideo = list[position].needVideo

                updateWithdrawButton()
                checkMoneyThreshold(list[position].money)

                // Single selection: every flag is cleared before the tapped item is marked, then
                // the whole grid redraws.
                list.forEach { it.isSelect = false }
                list[position].isSelect = true
                redPaperAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * 根据是否提现达标 显示不同内容
     */
    private fun updateWithdrawButton() {
        // showMoney false means the tier is still locked. The next-day lock text is shown as it
        // is, and any other explText gives the unlock prompt.
        if (mViewModel.showMoney.value == false) { //未达成
            mViewModel.withdrawButtonText.value = if (explText == "明日登录解锁") explText else "立即解锁提现"
        } else {
            mViewModel.withdrawButtonText.value = "去提现"
        }
    }

    private fun checkMoneyThreshold(money: Double) {
        // Below 0.3, withdraw is disabled and WeChat payout is switched off. For example,
        // selecting 0.2 sets the flag; selecting 1.0 next enables withdraw, keeps WeChat off and
        // clears the flag; a later 5.0 leaves the switch as the user set it.
        if (money < 0.3) {
            mViewModel.withdrawWithWechat.value = false
            mViewModel.withdrawEnabled.value = false
            lowMoneyFlag = true
        } else {
            if (lowMoneyFlag) mViewModel.withdrawWithWechat.value = false
            mViewModel.withdrawEnabled.value = true
            lowMoneyFlag = false
        }
    }

    private fun withdrawWithPermission() {
        val activity = activity ?: return
        // The stored flag lets the withdrawAuth observer pay out once auth reports success.
        SpUtil.put("IS_RED_PAPER_WITH_DRAW", true)
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            startAuth(true, true)
        } else permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
    }

    private fun doWithdraw() {
        // Integer division: dayVideoCount 2 and needVideo 3 give 0, so the progress dialog opens;
        // 3 of 3 gives 1 and passes. A needVideo of 0 skips the check before any division.
        if (needVideo != 0 && dayVideoCount / needVideo < 1) {
            activity?.let { activity ->
                withDrawDialog = AddWithDrawNumDialog(activity, dayVideoCount, needVideo)
                XPopup.Builder(activity).apply {
                    isDestroyOnDismiss(true)
                    asCustom(withDrawDialog!!)
                }
                withDrawDialog!!.show()
            }
            return
        }

        when {
            // The captcha takes priority over phone auth when both apply. For big tiers the
            // explanation dialog opens first and leads to the same step.
            verifyCaptcha && !TextUtils.isEmpty(captchaId) -> {
                if (selectedGold?.isBig == true) showVerifyDialog(2) else showCaptcha()
            }
            verifyPhone -> {
                if (selectedGold?.isBig == true) {
                    showVerifyDialog(1)
                } else {
                    withdrawWithPermission()
                }
            }
            else -> {
                requestWithdraw()
            }
        }
    }

    /**
     * One-key mode always relaunches auth; the other path runs only until loginRequested is set.
     */
    private fun startAuth(isOneKey: Boolean, autoCheck: Boolean) {
        val activity = activity ?: return
        if (isOneKey) YiDunAuthHelper.getInstance().launchAuth(activity)
        else if (!loginRequested) {
            YiDunAuthHelper.getInstance().launchVerify(activity, autoCheck)
            loginRequested = true
        }
    }

    private fun requestWithdraw() {
        // 1 means WeChat and 2 anything else; the amount argument is "random" only for random-type
        // tiers.
        val payType = if (mViewModel.withdrawWithWechat.value == true) 1 else 2
        val money = if (withdrawType == "random") "random" else ""
        mViewModel.requestWithdraw("1", withdrawId, payType.toString(), money)
        // Clearing this forces the next red-paper result to rebuild the list and reselect tier 0.
        lastGoldListJson = ""
    }

    private fun showRewardAd(adId: Int) {
        val activity = activity ?: return
        val presenter = BestInterFullRewardAdPresenter.instance(activity)
        // Type 16000 must match the filter in onDpRewardEvent, or the reward is not handled.
        val requestInfo = RewardAdRequest(activity, 16000)
        requestInfo.setParams(adId, "", "")
        requestInfo.setListener(null)
        presenter.loadAd(activity, requestInfo.build(), RewardAdCallback(requestInfo))
    }

    inner class ClickHandler {
        fun onAdButtonClick() {
            // The ad is offered only until today's sjtx reward is recorded.
            if (!sjtxToday) {
                showRewardAd(RewardEventCode.SJTX_REWARD)
            }
        }

        fun onSwitchOn() {
            mViewModel.withdrawWithWechat.value = true
        }

        fun onSwitchOff() {
            mViewModel.withdrawWithWechat.value = false
        }

        fun onWithdrawClick() {
            // An empty id means no tier list has been applied yet.
            if (TextUtils.isEmpty(withdrawId)) return

            StatHelper.getInstance().onEvent(AppConfig.instance, "hongbaodrawout_click")

            if (mViewModel.showMoney.value == false) {
                if (explText == "明日登录解锁") {
                    ToastHelper.showToast(explText)
                } else {
                    showRewardAd(RewardEventCode.UNLOCK_WITHDRAW)
                }
                return
            }

            // Both values are yuan doubles; for example, a tier of 5.0 against a balance of 3.2 is
            // refused.
            if (money > goldToYuan) {
                ToastHelper.showToast("红包不足")
                return
            }
            if (payNum <= 0) {
                ToastHelper.showToast("今日付款次数超过限制，请明日再来！")
                return
            }

            // This verify launch runs on every click that gets this far, before the binding check,
            // and does not consult loginRequested.
            YiDunAuthHelper.getInstance().launchVerify(mActivity, false)
            if (mViewModel.withdrawWithWechat.value == true) { // 微信
                // An account not yet bound starts binding instead, and doWithdraw is not called on
                // this tap.
                if (!SpUtil.getBoolean("IS_SUCCESS_WECHAT") && appViewModel().wechatBound.value != true) {
                    WechatLoginHelper.getInstance().login(activity)
                } else doWithdraw()
            } else { // 支付宝
                if (!SpUtil.getBoolean("IS_SUCCESS_ALIPAY") && appViewModel().alipayBound.value != true) {
                    mViewModel.requestAlipayWithdraw()
                } else doWithdraw()
            }
        }
    }

    private fun showVerifyDialog(isVerifyType: Int) {
        if (isFragmentDestroy()) return
        val verify = VerifyDialog(mActivity, true)
        verify.setCanceledOnTouchOutside(true)
        val view = View.inflate(mActivity, R.layout.dialog_withdraw_verify, null)
        val tv_msg: TextView = view.findViewById(R.id.tv_msg)
        val verify_btn: Button = view.findViewById(R.id.verify_btn)
        val closeIv: ImageView = view.findViewById(R.id.closeIv)
        val fl_ad_container: FrameLayout = view.findViewById(R.id.fl_ad_container)
        // A banner sits below the text only when the dialog-bottom ad switch is on; otherwise its
        // container is hidden.
        if (AdSwitch.config.isDialog_bottom_ad_switch) {
            AdManager.showBannerAd(mActivity, fl_ad_container, AdParams(codeId = "安全验证弹窗底部"))
        } else {
            fl_ad_container.gone()
        }
        tv_msg.movementMethod = ScrollingMovementMethod.getInstance()
        // The explanation text is HTML taken from the cached red-paper result.
        tv_msg.text = Html.fromHtml(
            appViewModel().redPaperResult.value?.yzsm,
            Html.FROM_HTML_MODE_COMPACT
        )
        verify_btn.setOnClickListener {
            verify.dismiss()
            // A value of 2 leads to the captcha and any other value to phone auth, matching the
            // calls in doWithdraw.
            if (isVerifyType == 2) {
                showCaptcha()
            } else {
                withdrawWithPermission()
            }
        }
        closeIv.setOnClickListener {
            verify.dismiss()
        }
        verify.setCustomView(view)
        if (!verify.isShowing) verify.show()
    }

    private fun showCaptcha() {
        val configuration = CaptchaConfiguration.Builder()
            .captchaId(captchaId)
            .mode(if (verifyMode == "MODE_CAPTCHA")
                CaptchaConfiguration.ModeType.MODE_CAPTCHA
            else CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE)
            .listener(captchaListener)
            .size("small")
            .timeout(10 * 1000L)
            .debug(AppConfig.instance.isDebug())
            .build(mActivity)
        // The captcha singleton is re-initialised with the current tier's id on each call before
        // validate starts the check.
        val captcha = Captcha.getInstance().init(configuration)
        captcha.validate()
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    fun onDpRewardEvent(event: RewardEvent) {
        if (isFragmentDestroy()) return
        // Events from other request types are ignored.
        if (event.type != 16000) {
            return
        }

        when (event.eventCode) {
            RewardEventCode.UNLOCK_WITHDRAW -> {
                // The unlock is recorded locally and shared through rewardUnlock.
                mViewModel.sjtxTodayState.value = true
                appViewModel().rewardUnlock.value = true
            }
            RewardEventCode.VIDEO_REWARD -> {
                // Each watched video raises the count and updates the progress dialog, if one
                // exists.
                dayVideoCount++
                withDrawDialog?.updateProgress(dayVideoCount, needVideo)
            }
            RewardEventCode.SJTX_REWARD -> {
                appViewModel().sjtxTrigger.value = true
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registration in initView, so the subscriber does not outlive the fragment.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }
}
