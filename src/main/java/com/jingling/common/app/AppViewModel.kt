/*
 * Defines the app-wide AppViewModel, whose fields are EventLiveData: each value reaches an
 * observer once, and only if set after that observer began. Screens post events here and others
 * react; for example, loadRedPaper refreshes redPaperResult for every withdraw panel.
 * appViewModel() reaches it through AppConfig.instance.
 */
package com.jingling.common.app

import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jingling.common.bean.YIDunAuthBean
import com.jingling.common.model.videoshow.RedPaperModel
import com.jingling.common.network.Api

/** An event: an observer gets the values set after it started observing, each value once. */
class EventLiveData<T> : MutableLiveData<T>() {
    /**
     * Counts values set; observeForever keeps it counting whether or not any screen is active.
     */
    private var version = 0

    init {
        // Added first, so it counts each value before any other observer sees it.
        observeForever { version++ }
    }

    fun observeInFragment(fragment: Fragment, block: (T) -> Unit) {
        // Captures the count at subscription. LiveData replays its current value to a new
        // observer, and the check skips that replay. For example, after two values version is 2,
        // so the replay is skipped; a third value raises it to 3 and passes.
        var seen = version
        observe(fragment.viewLifecycleOwner) {
            if (version > seen) {
                seen = version
                block(it)
            }
        }
    }
}

data class WxAuthResult(val token: String, val openId: String, val unionId: String)

data class WithdrawParams(val withdrawId: String, val withdrawType: String, val withdrawMoney: String)

/** The state the whole app shares. */
class AppViewModel : ViewModel() {
    val redPaperResult = EventLiveData<RedPaperModel.Result>()
    val wechatAuthCode = EventLiveData<String>()
    val wxAuthResult = EventLiveData<WxAuthResult>()
    val yidunAuth = EventLiveData<YIDunAuthBean.Result>()
    val withdrawAuth = EventLiveData<Boolean>()
    val wechatBound = EventLiveData<Boolean>()
    val permissionGranted = EventLiveData<Boolean>()
    val alipayBound = EventLiveData<Boolean>()
    val withdrawParams = EventLiveData<WithdrawParams>()
    val rewardUnlock = EventLiveData<Boolean>()
    val sjtxTrigger = EventLiveData<Boolean>()

    /** Loads the withdraw page's data into redPaperResult. */
    fun loadRedPaper() = Api.post<RedPaperModel.Result>("withdraw/info") { redPaperResult.value = it }
}

/**
 * Throws if called before AppConfig.onCreate, since instance is lateinit.
 */
fun appViewModel(): AppViewModel = AppConfig.instance.appViewModel
