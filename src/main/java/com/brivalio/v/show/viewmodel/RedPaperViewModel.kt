/*
 * Holds the state both withdraw panels bind to and the server calls behind them: WeChat and Alipay
 * binding, captcha and phone checks, and payouts. Binding and phone results go to app-wide
 * AppViewModel events for other screens. Payouts answer in authCodeResult and then reload the page
 * data, so the panels refresh from redPaperResult.
 */
package com.brivalio.v.show.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.alipay.sdk.app.AuthTask
import com.jingling.common.app.AppConfig
import com.jingling.common.app.WxAuthResult
import com.jingling.common.app.appViewModel
import com.jingling.common.model.videoshow.YiDunVerifyModel
import com.jingling.common.network.Api
import unnamed.SpUtil
import kotlin.concurrent.thread

/** The state of one withdraw panel and its calls to the server: binding, checks and payouts. */
class RedPaperViewModel : ViewModel() {
    val userYbNum = MutableLiveData<String>()
    val ybToYuanText = MutableLiveData<String>()
    val guiZeUrl = MutableLiveData<String>()
    val withdrawWithWechat = MutableLiveData<Boolean>()
    val withdrawEnabled = MutableLiveData<Boolean>()
    val verifyResult = MutableLiveData<YiDunVerifyModel.Result>()
    val authCodeResult = MutableLiveData<String>()
    val goldToYuanText = MutableLiveData<String>()
    val userGoldNumText = MutableLiveData<String>()
    val glGuiZeUrl = MutableLiveData<String>()
    val tiXianText = MutableLiveData<String>()
    val sjtxSwitch = MutableLiveData<Boolean>()
    val sjtxTodayState = MutableLiveData<Boolean>()
    val showMoney = MutableLiveData<Boolean>()
    val withdrawButtonText = MutableLiveData<String>()

    /** The server holds the app secret and exchanges the code; the app sends none. */
    fun requestWxAccessToken(wxAppId: String, code: String, wxGrandType: String) =
        Api.post<WxAuthResult>("wechat/token", "appid" to wxAppId, "code" to code, "grant_type" to wxGrandType) {
            // The exchanged result goes to the app-wide event, not to this model, so any screen
            // observing it can continue.
            appViewModel().wxAuthResult.value = it
        }

    fun bindWechat(token: String, openId: String, unionId: String) =
        Api.post<Any?>("wechat/bind", "token" to token, "openId" to openId, "unionId" to unionId) {
            // The flag is saved before the event fires, so an observer that checks SpUtil already
            // sees the account bound.
            SpUtil.put("IS_SUCCESS_WECHAT", true)
            appViewModel().wechatBound.value = true
        }

    /** Signs in to Alipay with the server's auth info (off the main thread, as the SDK asks) and binds the account. */
    fun requestAlipayWithdraw() = Api.post<String>("alipay/authInfo") { info ->
        thread {
            // authV2 blocks until the user finishes in Alipay, which is why it runs on this worker
            // thread; its answer is a map of strings.
            val answer = AuthTask(AppConfig.instance).authV2(info, true)
            // 9000 is Alipay's success status. Any other status ends here with no event and
            // nothing stored.
            if (answer["resultStatus"] == "9000") Api.post<Any?>("alipay/bind", "authInfo" to info, "authCode" to answer["auth_code"]) {
                SpUtil.put("IS_SUCCESS_ALIPAY", true)
                appViewModel().alipayBound.value = true
            }
        }
    }

    fun verifyCaptchaResult(validate: String, captchaId: String) =
        Api.post<YiDunVerifyModel.Result>("captcha/check", "validate" to validate, "captchaId" to captchaId) { verifyResult.value = it }

    /**
     * Same endpoint as bindAccount, but only success is signalled, on permissionGranted.
     */
    fun verifyYiDunToken(token: String, accessToken: String) =
        Api.post<Any?>("phone/check", "token" to token, "accessToken" to accessToken) { appViewModel().permissionGranted.value = true }

    /**
     * Reports both outcomes on withdrawAuth: true on success, false on failure.
     */
    fun bindAccount(token: String, accessToken: String) =
        Api.post<Any?>("phone/check", "token" to token, "accessToken" to accessToken, fail = { appViewModel().withdrawAuth.value = false }) {
            appViewModel().withdrawAuth.value = true
        }

    /**
     * The two payout paths differ only in endpoint and field names; the values are sent as given.
     */
    fun requestWithdraw(kind: String, id: String, payType: String, money: String) =
        pay("withdraw/pay", "kind" to kind, "id" to id, "payType" to payType, "money" to money)

    fun withdrawWithParams(withdrawId: String, withdrawType: String, withdrawMoney: String) =
        pay("withdraw/random", "withdrawId" to withdrawId, "withdrawType" to withdrawType, "withdrawMoney" to withdrawMoney)

    /** Asks the server to pay; its answer, or its refusal, goes to authCodeResult and the page data reloads. */
    private fun pay(path: String, vararg params: Pair<String, String>) {
        // Either message, the server's answer or its error text, ends in authCodeResult followed
        // by a page reload.
        val done = { msg: String ->
            authCodeResult.value = msg
            appViewModel().loadRedPaper()
        }
        // ok and fail are the same lambda, so an observer of authCodeResult has only the text to
        // tell a payout from a refusal.
        Api.post(path, *params, fail = done, ok = done)
    }
}
