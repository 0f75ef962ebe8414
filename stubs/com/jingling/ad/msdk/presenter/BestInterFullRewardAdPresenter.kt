// Stand-in for the ad SDK's reward ad presenter: the ad finishes at once.
package com.jingling.ad.msdk.presenter

import android.app.Activity
import android.os.Handler
import android.os.Looper
import unnamed.RewardAdCallback
import unnamed.RewardAdRequest

class BestInterFullRewardAdPresenter private constructor() {
    fun loadAd(activity: Activity, request: RewardAdRequest, callback: RewardAdCallback) {
        // Rewards on the next main-loop turn without loading or showing any ad.
        Handler(Looper.getMainLooper()).post { callback.onReward() }
    }

    companion object {
        private val presenter = BestInterFullRewardAdPresenter()
        fun instance(activity: Activity) = presenter
    }
}
