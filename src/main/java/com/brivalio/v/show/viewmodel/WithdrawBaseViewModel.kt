/*
 * Withdraws a lottery prize step by step. WeChat is bound through an auth code delivered app-wide,
 * and Alipay through the Alipay SDK. A YiDun captcha or the phone one-key check must pass, and
 * then the withdrawal is posted. Every check and the withdrawal report to resultLiveData: success
 * as its own result type, failure as a RequestFailure tagged by ModelRequestType, so one observer
 * can route each answer by its type. init must run before bindWechat, and setDialogCallback before
 * a captcha the user might close.
 */
package com.brivalio.v.show.viewmodel

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.AuthTask
import com.jingling.common.app.appViewModel
import com.jingling.common.bean.WithdrawResult
import com.jingling.common.bean.YIDunAuthBean
import com.jingling.common.bean.tx.WechatBean
import com.jingling.common.constant.ModelRequestType
import com.jingling.common.event.WechatBindEvent
import com.jingling.common.model.videoshow.YiDunVerifyModel
import com.jingling.common.network.Api
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaConfiguration.ModeType
import com.netease.nis.captcha.CaptchaListener
import com.netease.nis.quicklogin.QuickLogin
import unnamed.RequestFailure
import unnamed.TaskUtils
import unnamed.WechatLoginHelper
import kotlin.concurrent.thread

/** Withdraws the drawn prize, binding WeChat or Alipay and passing the server's checks first. */
open class WithdrawBaseViewModel : ViewModel() {
    interface DismissListener {
        fun onDismiss()
    }

    val beanLiveData = MutableLiveData<LotteryBean>()
    /** The Alipay credentials the server keeps, or none. */
    val listLiveData = MutableLiveData<List<String>>()
    /** 200: Alipay bound. */
    val alipayLiveData = MutableLiveData<Int>()
    /** null: binding failed. */
    val wechatLiveData = MutableLiveData<WechatBean?>()
    /** A check passed, the withdrawal's answer or a RequestFailure. */
    val resultLiveData = MutableLiveData<Any>()
    val verifyLiveData = MutableLiveData<Boolean>()
    /**
     * Set by init; bindWechat reads its activity, which is null before init.
     */
    private var fragment: Fragment? = null
    private var dismissListener: DismissListener? = null

    fun init(fragment: Fragment) {
        this.fragment = fragment
        // observeInFragment ignores codes sent before this call, so an earlier code is not bound
        // again. Each later code is posted to lottery/bindWx, and a failure writes null to
        // wechatLiveData.
        appViewModel().wechatAuthCode.observeInFragment(fragment) { code ->
            Api.post<WechatBean>("lottery/bindWx", "code" to code, fail = { wechatLiveData.value = null }) { wechatLiveData.value = it }
        }
    }

    fun setDialogCallback(listener: DismissListener) {
        dismissListener = listener
    }

    /**
     * For example, money "1.5" gives 1.5, while a missing bean or text such as "abc" gives 0.0.
     */
    fun getWithdrawAmount() = beanLiveData.value?.money?.toDoubleOrNull() ?: 0.0

    /**
     * ordinal tags the failure with the enum position, so reordering ModelRequestType changes the
     * numbers observers compare.
     */
    protected fun failure(type: ModelRequestType): (String) -> Unit = { resultLiveData.value = RequestFailure(it, type.ordinal) }

    fun goBindZfb() = Api.post<List<String>>("lottery/zfb") { listLiveData.value = it }

    fun submitCredentials(userId: String, authCode: String) =
        Api.post<Int>("lottery/bindZfb", "userId" to userId, "authCode" to authCode, fail = { alipayLiveData.value = 0 }) { alipayLiveData.value = it }

    /**
     * authV2 blocks, so it runs on a worker thread; the answer is handed to TaskUtils.post before
     * any LiveData is touched.
     */
    fun bindAlipay(activity: Activity) = thread {
        val result = AuthTask(activity).authV2("", true)
        TaskUtils.post {
            // Status 9000 goes on to lottery/bindZfb with the auth code. Any other status reports
            // 0, the same as a failed submit.
            if (result["resultStatus"] == "9000") submitCredentials("", result["auth_code"].orEmpty()) else alipayLiveData.value = 0
        }
    }

    /**
     * The event is not read; before init the fragment is null and a null activity is passed.
     */
    fun bindWechat(event: WechatBindEvent) = WechatLoginHelper.getInstance().login(fragment?.activity)

    fun verifyCaptcha(activity: Activity, captchaId: String, verifyMode: String) {
        val listener = object : CaptchaListener {
            override fun onReady() {}

            override fun onValidate(result: String, validate: String, msg: String) {
                val fail = failure(ModelRequestType.NEW_YI_DUN_VERIFY_MODEL)
                Api.post<YiDunVerifyModel.Result>("captcha/check", "captchaId" to captchaId, "validate" to validate, fail = fail) {
                    // An answer whose result is not true, whether false or null, becomes a failure
                    // of the same request type.
                    if (it.result == true) resultLiveData.value = it else fail("验证失败，请重试")
                }
            }

            override fun onClose(closeType: Captcha.CloseType) {
                // Only a user close counts as dismissal; other close types leave the listener
                // uncalled.
                if (closeType == Captcha.CloseType.USER_CLOSE) dismissListener?.onDismiss()
            }

            // SDK errors carry their own request type, separate from failed checks.
            override fun onError(code: Int, msg: String) = failure(ModelRequestType.NEW_YI_DUN_VERIFY_ERROR_MODEL)(msg)
        }
        // Any verifyMode other than exactly MODE_CAPTCHA chooses the no-sense mode.
        val mode = if (verifyMode == "MODE_CAPTCHA") ModeType.MODE_CAPTCHA else ModeType.MODE_INTELLIGENT_NO_SENSE
        // A new configuration is built on each call and validate starts the check; the listener
        // above then receives the outcome.
        Captcha.getInstance().init(CaptchaConfiguration.Builder().captchaId(captchaId).mode(mode).listener(listener).build(activity)).validate()
    }

    /** QuickLogin itself: appViewModel().yidunAuth would set the withdraw panels going too. */
    fun verifyPhone(activity: Activity) = QuickLogin.getInstance().prefetchMobileNumber {
        // Unlike launchAuth, the token is checked with the server before resultLiveData hears of
        // it; if the activity is destroyed, the token is dropped unchecked.
        QuickLogin.getInstance().onePass { token, accessToken ->
            if (!activity.isDestroyed) Api.post<Any?>(
                "phone/check", "token" to token, "accessToken" to accessToken, fail = failure(ModelRequestType.NEW_USER_AUTH_MODEL)
            ) { resultLiveData.value = YIDunAuthBean.Result(token, accessToken) }
        }
    }

    /**
     * Success writes the WithdrawResult to resultLiveData. Failure uses NEW_TI_XIAN_MODEL, the
     * same type as a failed draw in NineLotteryViewModel.
     */
    fun withdraw(money: String, withdrawId: String, type: String, source: String, withdrawType: String) = Api.post<WithdrawResult>(
        "lottery/withdraw", "withdrawId" to withdrawId, "withdrawType" to withdrawType, fail = failure(ModelRequestType.NEW_TI_XIAN_MODEL)
    ) { resultLiveData.value = it }
}
