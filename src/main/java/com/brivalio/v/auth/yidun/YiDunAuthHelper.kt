/*
 * Runs the phone one-key check through QuickLogin. launchVerify prefetches the number and, when
 * showDialog is true, goes straight on to launchAuth. The onePass answer is posted to the shared
 * yidunAuth event. One instance is shared through getInstance.
 */
package com.brivalio.v.auth.yidun

import android.app.Activity
import com.jingling.common.app.appViewModel
import com.jingling.common.bean.YIDunAuthBean
import com.netease.nis.quicklogin.QuickLogin

/** The phone one-key check; its (token, accessToken) goes to appViewModel().yidunAuth. */
class YiDunAuthHelper private constructor() {
    /** Prepares the check; with showDialog it runs at once. */
    fun launchVerify(activity: Activity, showDialog: Boolean) {
        QuickLogin.getInstance().prefetchMobileNumber { if (showDialog) launchAuth(activity) }
    }

    fun launchAuth(activity: Activity) {
        // The answer is dropped if the activity has been destroyed by the time onePass returns.
        QuickLogin.getInstance().onePass { token, accessToken ->
            if (!activity.isDestroyed) appViewModel().yidunAuth.value = YIDunAuthBean.Result(token, accessToken)
        }
    }

    companion object {
        private val helper = YiDunAuthHelper()
        fun getInstance() = helper
    }
}
