// Stand-in for the phone one-key auth SDK: the number is ready at once and the check hands out a token pair.
package com.netease.nis.quicklogin

import android.os.Handler
import android.os.Looper
import java.util.UUID

class QuickLogin private constructor() {
    private val main = Handler(Looper.getMainLooper())

    fun prefetchMobileNumber(ready: () -> Unit) {
        main.post(ready)
    }

    /**
     * Always succeeds in this stub, while the real SDK can report a token error instead.
     */
    fun onePass(done: (token: String, accessToken: String) -> Unit) {
        main.post { done("yd-" + UUID.randomUUID(), "at-" + UUID.randomUUID()) }
    }

    companion object {
        private val login = QuickLogin()
        fun getInstance() = login
    }
}
