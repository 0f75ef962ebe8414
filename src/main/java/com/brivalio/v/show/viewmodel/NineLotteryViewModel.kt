/*
 * Drives the nine-grid lottery. It loads the grid config and the current draw, then animates the
 * selection cell by cell on the main thread toward the drawn index. At the end it either hands a
 * red packet to redInfoLiveData or publishes the bean and finish. A separate countdown ticks once
 * a second from the configured auto-jump time. The selection lives in the shared LotteryData
 * items, so an adapter over the same list sees every move.
 */
package com.brivalio.v.show.viewmodel

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import com.jingling.common.bean.LotteryData
import com.jingling.common.bean.caige.CaigeRedInfoBean
import com.jingling.common.constant.ModelRequestType
import com.jingling.common.network.Api
import unnamed.AppConfigHolder

/** A draw: its cell, prize, red packet, the checks it needs and the channels bound. */
class LotteryBean(
    val index: Int = 0,
    val money: String = "0",
    val withdrawId: String = "",
    val type: Int = 0,
    val red: CaigeRedInfoBean? = null,
    val captchaId: String = "",
    val verifyMode: String = "",
    var isVerifyCaptcha: Boolean = captchaId.isNotEmpty(),
    var isVerifyPhone: Boolean = false,
    var bindWx: Boolean = false,
    var bindZfb: Boolean = false
)

/** The grid: draws left today (jlspNum) and its cells. */
class LotteryConfig(val jlspNum: String = "0", val cjData: List<LotteryData>? = null) {
    val dataList get() = cjData
}

class NineLotteryViewModel : WithdrawBaseViewModel() {
    val configLiveData = MutableLiveData<LotteryConfig>()
    val redInfoLiveData = MutableLiveData<CaigeRedInfoBean>()
    val adapterLiveData = MutableLiveData<Int>()
    val finishLiveData = MutableLiveData<Boolean>()
    /** Seconds to the auto draw, then -1. */
    val countdownLiveData = MutableLiveData<Int>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The currently selected cell. It persists across draws, so each draw starts from the last
     * prize.
     */
    private var index = 0
    private var seconds = 0
    /**
     * Emits seconds, then reposts while the value was still at least 0. Starting from 3 it emits
     * 3, 2, 1, 0, -1 and stops.
     */
    private val tick: Runnable = Runnable {
        countdownLiveData.value = seconds
        if (seconds-- >= 0) handler.postDelayed(tick, 1000)
    }

    fun getCurrentIndex() = index

    fun loadData() = Api.post<LotteryBean>("lottery/info") { beanLiveData.value = it }

    fun loadConfig() = Api.post<LotteryConfig>("lottery/config") { configLiveData.value = it }

    /** Type "2" draws; the selection runs twice round the grid, then on to the prize. */
    fun resetLottery(num: String, type: String) {
        // Any type other than "2" does nothing. A failed draw reaches resultLiveData as a
        // RequestFailure.
        if (type == "2") Api.post<LotteryBean>("lottery/draw", fail = failure(ModelRequestType.NEW_TI_XIAN_MODEL)) {
            // With no config loaded, the answer is dropped and nothing animates.
            val size = configLiveData.value?.dataList?.size ?: return@post
            // Two full laps plus the forward distance to the prize. For example, with 8 cells, at
            // cell 6 and prize 2: 16 + (2 - 6 + 8) % 8 = 20 steps, ending at (6 + 20) % 8 = 2. A
            // prize on the current cell gives exactly two laps.
            step(it, size * 2 + (it.index - index + size) % size)
        }
    }

    private fun step(bean: LotteryBean, left: Int) {
        val list = configLiveData.value?.dataList ?: return
        // The old cell is cleared before the next is marked, so exactly one cell is selected at a
        // time.
        list[index].isSelect = false
        index = (index + 1) % list.size
        list[index].isSelect = true
        adapterLiveData.value = index
        when {
            // Steps run about 60 ms apart, so 20 steps take a little over a second.
            left > 1 -> handler.postDelayed({ step(bean, left - 1) }, 60)
            // A red packet ends the draw here; beanLiveData and finishLiveData are not set on this
            // path.
            bean.red != null -> redInfoLiveData.value = bean.red
            else -> {
                beanLiveData.value = bean
                finishLiveData.value = true
            }
        }
    }

    fun startCountdown() {
        // A missing config gives 0, which still emits 0 and then -1.
        seconds = AppConfigHolder.config?.auto_jump_time ?: 0
        handler.post(tick)
    }

    /**
     * Removes only pending ticks; calling startCountdown again restarts from the config value.
     */
    fun stopCountdown() = handler.removeCallbacks(tick)
}
