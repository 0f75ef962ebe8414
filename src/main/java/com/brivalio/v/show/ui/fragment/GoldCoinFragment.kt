/*
 * Shows a grid of withdrawal options taken from the shared red-paper result and runs a withdrawal
 * for the chosen one through a chain of checks. Each new result fills the view model's display
 * values and preselects the first option, and item clicks overwrite the same selection fields. A
 * withdraw click checks balance and remaining pay count, then either starts a WeChat login or
 * Alipay request, or calls triggerWithdraw. triggerWithdraw picks a captcha, phone one-key auth or
 * a direct request, sometimes after a safety dialog. Results of those steps come back through
 * LiveData observers, such as yidunAuth to verifyYiDunToken, then verifyResult to
 * requestPhonePermission or requestWithdraw.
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
import com.jingling.common.app.AppConfig
import com.jingling.common.app.appViewModel
import com.jingling.common.dialog.VerifyDialog
import com.jingling.common.helper.ToastHelper
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserYb
import com.jingling.mvvm.base.BaseDbFragment
import com.jingling.mvvm.ext.setupRecyclerView
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaListener
import com.brivalio.v.auth.yidun.YiDunAuthHelper
import com.brivalio.v.show.R
import com.brivalio.v.show.adapter.GoldCoinAdapter
import com.brivalio.v.show.databinding.FragmentGoldCoinBinding
import com.brivalio.v.show.viewmodel.RedPaperViewModel
import me.hgj.jetpackmvvm.ext.view.gone
import unnamed.AdManager
import unnamed.AdParams
import unnamed.AdSwitch
import unnamed.DialogHelper
import unnamed.Logger
import unnamed.SpUtil
import unnamed.StatHelper
import unnamed.WechatLoginHelper

class GoldCoinFragment : BaseDbFragment<RedPaperViewModel, FragmentGoldCoinBinding>() {
    private val goldCoinAdapter by lazy { GoldCoinAdapter() }
    private val tag = "GoldCoinFragment"
    /**
     * Holds the toString of the last applied option list, so an identical list is not re-bound;
     * requestWithdraw clears it so the next result is applied again.
     */
    private var lastUserYbListJson: String = ""
    /**
     * Fields 49–53 and 59 mirror the selected option; both the result observer and the item click
     * listener write all of them together.
     */
    private var selectedMoney: Double = 0.0
    private var selectedUserYbId: String = ""
    /**
     * Copied from payNum2 of each result; a withdraw click stops with a toast when it is zero or
     * below.
     */
    private var payNumLeft: Int = 0
    private var isVerifyPhone = false
    /**
     * Remembers whether the last selection was under 0.3, so updateAmountState can reset the
     * WeChat switch when leaving a low amount.
     */
    private var isLowAmount = false
    private var captchaListener: CaptchaListener? = null
    private var captchaId: String = ""
    private var balance: Double = 0.0
    private var verifyMode: String = ""
    /**
     * Makes the non-one-key launchVerify in startYiDunAuth run at most once per fragment instance.
     */
    private var authDialogShown = false
    private var selectedUserYb: UserYb? = null
    /**
     * Taken from the result; in triggerWithdraw it wins over isVerifyPhone when both are set.
     */
    private var isVerifyCaptcha = false

    /**
     * Assigned in initView, so requestPhonePermission must not run before initView.
     */
    private lateinit var permissionLauncher: ActivityResultLauncher<String>


    override fun layoutId(): Int = R.layout.fragment_gold_coin

    override fun initView(savedInstanceState: Bundle?) {
        mDatabind.clickProxy = ClickProxy()
        mDatabind.vm = mViewModel

        // registerForActivityResult has to be called before the fragment is started, which is why
        // it sits in initView rather than in the permission request path.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (!isGranted) {
                // 提示用户
                ToastHelper.showToast("缺少该权限可能导致一键验证失败!")
            }
            // A denied permission only warns. The one-key check still runs, as it does with it granted.
            startYiDunAuth(isOneKey = true, showVerifyDialog = true)
        }

        // With the permission already granted, a silent verify launch runs once on startup and
        // sets authDialogShown.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            startYiDunAuth(isOneKey = false, showVerifyDialog = false)
        }

        initRecyclerView()
    }

    @SuppressLint("NotifyDataSetChanged")
    override fun createObserver() {
        super.createObserver()

        // On a true result, phone-verify options continue to the permission and one-key step, and
        // all others request the withdrawal directly.
        mViewModel.verifyResult.observe(viewLifecycleOwner) {
            if (it.result == true) {
                if (isVerifyPhone) {
                    requestPhonePermission()
                } else {
                    requestWithdraw()
                }
            } else {
                ToastHelper.showToast("验证失败")
            }
        }

        appViewModel().redPaperResult.observeInFragment(this) { result ->
            if (isFragmentDestroy()) return@observeInFragment
            // Ignoring an empty list keeps the index 0 accesses below in range.
            if (result.lList.userYbList.isEmpty()) return@observeInFragment
            isVerifyCaptcha = result.isVerifyCaptcha
            mViewModel.userYbNum.value = result.userYbNum
            mViewModel.ybToYuanText.value = "≈${result.ybToYuan}元"
            mViewModel.guiZeUrl.value = result.ybGuiZeUrl
            // For example, ybToYuan 1.5 gives balance 1.5, and an option with money 2.0 is then
            // refused as 元宝不足.
            balance = result.ybToYuan.toDouble()
            payNumLeft = result.payNum2

            // An unchanged list is skipped, so a refresh with the same options keeps the user's
            // current selection.
            if (lastUserYbListJson != result.lList.userYbList.toString()) {
                lastUserYbListJson = result.lList.userYbList.toString()
                goldCoinAdapter.setList(result.lList.userYbList)
                // The first option is marked selected here and copied into the selection fields
                // below, so grid and fields agree.
                goldCoinAdapter.data[0].select = true
                goldCoinAdapter.notifyDataSetChanged()

                selectedUserYb = result.lList.userYbList[0]
                selectedUserYbId = result.lList.userYbList[0].id.toString()
                selectedMoney = result.lList.userYbList[0].money
                captchaId = result.lList.userYbList[0].captchaId
                verifyMode = result.lList.userYbList[0].verifyMode
                isVerifyPhone = result.lList.userYbList[0].isVerifyPhone == 1
                updateAmountState(result.lList.userYbList[0].money)
            }
        }

        // The code from a WeChat login is exchanged for a token; the wxAuthResult observer then
        // binds the account.
        appViewModel().wechatAuthCode.observeInFragment(this) { authCode ->
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.requestWxAccessToken("YOUR_WX_APP_ID", authCode, "authorization_code")
        }

        mViewModel.authCodeResult.observe(viewLifecycleOwner) {
            if (isFragmentDestroy()) return@observe
            DialogHelper.getInstance().showMessageDialog(it, activity)
        }

        appViewModel().wxAuthResult.observeInFragment(this) {
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.bindWechat(it.token, it.openId, it.unionId)
        }

        appViewModel().yidunAuth.observeInFragment(this) {
            if (isFragmentDestroy()) return@observeInFragment
            mViewModel.verifyYiDunToken(it.token, it.accessToken)
        }

        // requestPhonePermission stores false for this flag before asking, so a granted permission
        // after that path leads to a withdrawal.
        appViewModel().permissionGranted.observeInFragment(this) {
            if (!SpUtil.getBoolean("IS_RED_PAPER_WITH_DRAW")) {
                requestWithdraw()
            }
        }
    }

    override fun initData() {
        // Created only once, so later initData calls keep the same listener that startCaptcha
        // passes to the captcha configuration.
        if (captchaListener == null) {
            captchaListener = object : CaptchaListener {
                override fun onReady() {
                    Logger.d(tag, "YiDunVerify onReady")
                }

                override fun onValidate(result: String, validate: String, msg: String) {
                    Logger.d(tag, "YiDunVerify result = $result validate = $validate msg = $msg")
                    // The validate string goes to the view model with the current captchaId in
                    // both branches; an empty one also shows a failure toast here.
                    mViewModel.verifyCaptchaResult(validate, captchaId)
                    if (!TextUtils.isEmpty(validate)) {
                        Logger.d(tag, "YiDunVerify 验证成功 ")
                    } else {
                        Logger.d(tag, "YiDunVerify 验证失败 ")
                        ToastHelper.showToast("验证失败")
                    }
                }

                // Close events are only logged and do not change any state.
                override fun onClose(closeType: Captcha.CloseType) {
                    when (closeType) {
                        Captcha.CloseType.USER_CLOSE -> Logger.d(tag, "YiDunVerify onClose 用户关闭验证码 ")
                        Captcha.CloseType.VERIFY_SUCCESS_CLOSE -> Logger.d(tag, "YiDunVerify onClose 校验通过，流程自动关闭 ")
                        Captcha.CloseType.TIP_CLOSE -> Logger.d(tag, "YiDunVerify onClose loading关闭")
                        else -> {}
                    }
                }

                override fun onError(code: Int, msg: String) {
                    Logger.d(tag, "YiDunVerify code = $code msg = $msg")
                }
            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun initRecyclerView() {
        mDatabind.rvRedPaper.setupRecyclerView(
            layoutManager = GridLayoutManager(context, 3),
            adapter = goldCoinAdapter,
            hasFixedSize = false
        )
        // Copies the tapped option into the same fields the result observer fills, then clears
        // every flag and sets one, so exactly one item is selected.
        goldCoinAdapter.setOnItemClickListener { _, _, position ->
            val dataList = goldCoinAdapter.data
            selectedUserYb = dataList[position]
            selectedUserYbId = dataList[position].id.toString()
            selectedMoney = dataList[position].money
            captchaId = dataList[position].captchaId
            verifyMode = dataList[position].verifyMode
            isVerifyPhone = dataList[position].isVerifyPhone == 1
            updateAmountState(dataList[position].money)
            for (i in dataList.indices) {
                dataList[i].select = false
            }
            dataList[position].select = true
            goldCoinAdapter.notifyDataSetChanged()
        }

    }

    inner class ClickProxy {
        fun onSwitchOn() {
            mViewModel.withdrawWithWechat.value = true
        }

        fun onSwitchOff() {
            mViewModel.withdrawWithWechat.value = false
        }

        fun onWithdrawClick() {
            // The id is empty until the first non-empty result arrives, so clicks before that do
            // nothing.
            if (TextUtils.isEmpty(selectedUserYbId)) return
            StatHelper.getInstance().onEvent(AppConfig.instance, "yuanbaodrawout_click")
            when {
                // Balance is checked before the pay count; money 0.5 with balance 0.3 stops here
                // even if payNumLeft is positive.
                selectedMoney > balance -> {
                    ToastHelper.showToast("元宝不足")
                    return
                }
                payNumLeft <= 0 -> {
                    ToastHelper.showToast("今日付款次数超过限制，请明日再来！")
                    return
                }
            }
            // 启动一键验证
            YiDunAuthHelper.getInstance().launchVerify(mActivity, false)
            if (mViewModel.withdrawWithWechat.value == true) {
                // Without a stored or live binding, the click only starts login or the Alipay
                // request; the withdrawal itself is not triggered on this click.
                if (!SpUtil.getBoolean("IS_SUCCESS_WECHAT") && appViewModel().wechatBound.value != true) {
                    WechatLoginHelper.getInstance().login(activity)
                } else {
                    triggerWithdraw()
                }
            } else {
                if (!SpUtil.getBoolean("IS_SUCCESS_ALIPAY") && appViewModel().alipayBound.value != true) {
                    mViewModel.requestAlipayWithdraw()
                } else {
                    triggerWithdraw()
                }
            }
        }
    }

    /**
     * 提现前的校验流程
     * 需要滑动验证码时走验证码逻辑，大额先弹安全验证弹窗
     * 否则需要手机号验证时走一键验证，大额同样先弹窗
     * 都不需要则直接请求提现接口
     */
    private fun triggerWithdraw() {
        if (isVerifyCaptcha) {
            if (selectedUserYb?.isBig == true) {
                // Mode 2 makes the dialog button start the captcha; any other mode leads to
                // requestPhonePermission.
                showVerifyDialog(2)
            } else {
                startCaptcha()
            }
        } else if (isVerifyPhone) {
            if (selectedUserYb?.isBig == true) {
                showVerifyDialog(1)
            } else {
                requestPhonePermission()
            }
        } else {
            requestWithdraw()
        }
    }


    /**
     * One-key always launches auth; the plain verify launch is skipped once authDialogShown is
     * set. With no attached activity nothing happens.
     */
    private fun startYiDunAuth(isOneKey: Boolean, showVerifyDialog: Boolean) {
        activity?.let {
            if (isOneKey) {
                YiDunAuthHelper.getInstance().launchAuth(it)
            } else if (!authDialogShown) {
                YiDunAuthHelper.getInstance().launchVerify(it, showVerifyDialog)
                authDialogShown = true
            }
        }
    }

    private fun requestPhonePermission() {
        activity?.let {
            // The flag is stored before the permission check, so the permissionGranted observer
            // sees false on this path.
            SpUtil.put("IS_RED_PAPER_WITH_DRAW", false)
            // 检查读取电话信息权限状态
            if (ContextCompat.checkSelfPermission(it, Manifest.permission.READ_PHONE_STATE) ==
                PackageManager.PERMISSION_GRANTED
            ) {
                // 权限已授予
                startYiDunAuth(isOneKey = true, showVerifyDialog = true)
            } else {
                // Granted or denied, the launcher callback in initView still starts one-key auth.
                permissionLauncher.launch(Manifest.permission.READ_PHONE_STATE)
            }
        }
    }

    /**
     * The message comes from yzsm of the cached red-paper result. Both buttons dismiss the dialog
     * before anything else runs.
     */
    private fun showVerifyDialog(mode: Int) {
        if (isFragmentDestroy()) return

        val verifyDialog = VerifyDialog(mActivity, true)
        // 设置点击对话框外部时是否取消对话框
        verifyDialog.setCanceledOnTouchOutside(true)

        val view = View.inflate(mActivity, R.layout.dialog_withdraw_verify, null)
        val tvMsg = view.findViewById<TextView>(R.id.tv_msg)
        val btnVerify = view.findViewById<Button>(R.id.verify_btn)
        val ivClose = view.findViewById<ImageView>(R.id.closeIv)
        val flAdContainer = view.findViewById<FrameLayout>(R.id.fl_ad_container)
        // When the switch is off, the ad container is hidden so it takes no space.
        if (AdSwitch.config.isDialog_bottom_ad_switch) {
            AdManager.showBannerAd(
                mActivity,
                flAdContainer,
                AdParams(codeId = "安全验证弹窗底部")
            )
        } else {
            flAdContainer.gone()
        }
        tvMsg.movementMethod = ScrollingMovementMethod.getInstance()
        val data = appViewModel().redPaperResult.value
        tvMsg.text = Html.fromHtml(data?.yzsm, Html.FROM_HTML_MODE_COMPACT)

        btnVerify.setOnClickListener {
            verifyDialog.dismiss()
            if (mode == 2) {
                startCaptcha()
            } else {
                requestPhonePermission()
            }
        }
        ivClose.setOnClickListener {
            verifyDialog.dismiss()
        }

        verifyDialog.setCustomView(view)
        // 显示对话框
        if (!verifyDialog.isShowing) {
            verifyDialog.show()
        }
    }

    private fun startCaptcha() {
        // Only the exact string MODE_CAPTCHA selects MODE_CAPTCHA; any other verifyMode, including
        // an empty one, uses the intelligent no-sense mode.
        val configuration = CaptchaConfiguration.Builder()
            .captchaId(captchaId)
            .size("small")
            .mode(
                if (verifyMode == "MODE_CAPTCHA") CaptchaConfiguration.ModeType.MODE_CAPTCHA else
                CaptchaConfiguration.ModeType.MODE_INTELLIGENT_NO_SENSE
            )
            .listener(captchaListener)
            .timeout(10000)
            .debug(AppConfig.instance.isDebug())
            .build(mActivity)
        // A fresh configuration is built on each call from the current captchaId and verifyMode,
        // then handed to the shared Captcha instance before validate.
        val captcha = Captcha.getInstance().init(configuration)
        captcha.validate()
    }

    private fun requestWithdraw() {
        // Type 1 is sent when the WeChat switch is on, 2 otherwise.
        val type = if (mViewModel.withdrawWithWechat.value == true) 1 else 2
        mViewModel.requestWithdraw("2", selectedUserYbId, type.toString(), "")
        // Clearing the stored list text makes the next result re-bind the grid and reset the
        // selection to the first option.
        lastUserYbListJson = ""
    }


    /**
     * Example: selecting 0.2 disables withdrawal, turns WeChat off and sets isLowAmount. Then
     * selecting 1.0 enables withdrawal and turns WeChat off again because the previous option was
     * low. Selecting 2.0 after that keeps whatever WeChat choice the user made.
     */
    private fun updateAmountState(money: Double) {
        when {
            money < 0.3 -> {
                mViewModel.withdrawWithWechat.value = false
                mViewModel.withdrawEnabled.value = false
                isLowAmount = true
            }
            else -> {
                if (isLowAmount) {
                    mViewModel.withdrawWithWechat.value = false
                }
                mViewModel.withdrawEnabled.value = true
                isLowAmount = false
            }
        }
    }
}
