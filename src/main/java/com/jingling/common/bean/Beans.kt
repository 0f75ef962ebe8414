/*
 * Plain data holders for banner ads, reward videos, lottery cells, withdrawal results and the
 * phone check result.
 */
package com.jingling.common.bean

/** A bottom banner ad: shown when show is true, under the ad slot codeId. */
class BottomADParam(val show: Boolean, val codeId: String, val extra: String)

class RewardVideoParam {
    var position = 0
    var type = 0
}

/** A cell of the nine-grid lottery. */
data class LotteryData(val name: String = "", val money: String = "0", val type: Int = 0) {
    /**
     * isSelect is outside the constructor, so equals, hashCode and copy ignore it; two cells
     * differing only in selection compare equal.
     */
    var isSelect = false
}

data class WithdrawResult(val money: String = "", val msg: String = "")

class YIDunAuthBean {
    /** A passed phone one-key check. */
    data class Result(val token: String = "", val accessToken: String = "")
}
