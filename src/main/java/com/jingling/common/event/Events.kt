/*
 * Declares event objects for finished rewards and WeChat binding. RewardEventCode numbers why a
 * reward ad ran. WechatBindEvent carries no data, so its private constructor leaves one shared
 * INSTANCE.
 */
package com.jingling.common.event

/** A reward video (RewardVideoHelper) finished at position. */
class DpRewardEvent(val position: Int, val adEcpm: String?, val rewardData: String?)

/** A reward ad (RewardAdRequest) of type finished for eventCode (RewardEventCode). */
class RewardEvent(val type: Int, val eventCode: Int)

object RewardEventCode {
    const val UNLOCK_WITHDRAW = 1
    const val VIDEO_REWARD = 2
    const val SJTX_REWARD = 3
}

class WechatBindEvent private constructor() {
    companion object {
        val INSTANCE = WechatBindEvent()
    }
}
