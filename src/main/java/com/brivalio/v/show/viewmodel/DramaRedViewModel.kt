/*
 * Posts drama reward events and episode unlocks to the server. Both calls write the returned
 * DramaRedBean into one LiveData, so an observer sees the latest answer of either call without
 * knowing which one sent it.
 */
package com.brivalio.v.show.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.jingling.common.bean.drama.DramaRedBean
import com.jingling.common.network.Api

/** The drama reward: reportEvent asks for a red id, unlockDrama spends it on episodes; both answer in redLiveData. */
class DramaRedViewModel : ViewModel() {
    private val red = MutableLiveData<DramaRedBean?>()

    /**
     * Returns the mutable object itself, so callers can also write to it.
     */
    fun redLiveData() = red

    /**
     * adEcpm may be null and is sent as given.
     */
    fun reportEvent(type: String, rate: String, status: String, adEcpm: String?, extra: String) =
        Api.post<DramaRedBean>("drama/red", "type" to type, "rate" to rate, "status" to status, "adEcpm" to adEcpm, "extra" to extra) {
            red.value = it
        }

    fun unlockDrama(type: String, adEcpm: String, redId: String, extra: String, dramaId: String, episodes: String) =
        Api.post<DramaRedBean>("drama/unlock", "type" to type, "adEcpm" to adEcpm, "redId" to redId, "extra" to extra, "dramaId" to dramaId, "episodes" to episodes) {
            red.value = it
        }
}
