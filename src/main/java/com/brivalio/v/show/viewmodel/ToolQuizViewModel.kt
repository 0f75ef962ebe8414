/*
 * Keeps the red packet id and the last reward's type and data in static fields shared by every
 * instance; they last only as long as the process.
 */
package com.brivalio.v.show.viewmodel

import androidx.lifecycle.ViewModel

class ToolQuizViewModel : ViewModel() {
    /** The red packet the next video opens, the last reward's type and data. */
    companion object {
        var redId: String? = null
        var rewardType = 0
        var rewardData: String? = null

        fun saveRedId(id: String?) { redId = id }
        fun updateRewardType(type: Int) { rewardType = type }
        fun updateRewardData(data: String?) { rewardData = data }
    }
}
