package com.jingling.common.bean.drama

/** The server's answer to a drama reward: first the red id (getRedId), then the unlocked episodes. */
class DramaRedBean(
    val getRedId: Boolean = false,
    val adEcpm: String? = null,
    val red_id: String? = null,
    val jiShu: ArrayList<Int>? = null,
    var unlockCount: Int = 0
)
