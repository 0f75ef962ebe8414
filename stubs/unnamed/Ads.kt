// Stand-ins for the ad SDK: a banner is a plain labelled box, a reward video finishes at once and posts its reward event.
package unnamed

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.jingling.common.bean.RewardVideoParam
import com.jingling.common.event.DpRewardEvent
import com.jingling.common.event.RewardEvent
import org.greenrobot.eventbus.EventBus

class AdParams(val codeId: String)

class AdSwitchConfig(val isDialog_bottom_ad_switch: Boolean = true)

object AdSwitch {
    val config = AdSwitchConfig()
}

object AdManager {
    fun showBannerAd(activity: Activity, container: ViewGroup, params: AdParams) {
        container.removeAllViews()
        container.addView(TextView(activity).apply {
            text = "广告 ${params.codeId}"
            setBackgroundColor(Color.LTGRAY)
            setTextColor(Color.BLACK)
        })
    }
}

private val main = Handler(Looper.getMainLooper())

object RewardVideoHelper {
    /** Plays the video at once and posts DpRewardEvent(position) when it finishes. */
    fun showRewardVideo(activity: Activity?, param: RewardVideoParam) {
        main.post { EventBus.getDefault().post(DpRewardEvent(param.position, "1.5", "type=${param.type}")) }
    }
}

class RewardAdRequest(val activity: Activity, val type: Int) {
    var adId = 0
        private set

    fun setParams(adId: Int, extra: String, extra2: String) {
        this.adId = adId
    }

    fun setListener(listener: Any?) {}

    fun build() = this
}

/** Posts RewardEvent(type, adId) for a finished reward ad. */
class RewardAdCallback(private val request: RewardAdRequest) {
    fun onReward() = EventBus.getDefault().post(RewardEvent(request.type, request.adId))
}
