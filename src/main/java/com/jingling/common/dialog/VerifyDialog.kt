/*
 * A plain Dialog, cancelable as constructed, whose content is whatever view setCustomView
 * receives.
 */
package com.jingling.common.dialog

import android.app.Activity
import android.app.Dialog
import android.view.View

/** The security check dialog; its content is the caller's view. */
class VerifyDialog(activity: Activity, cancelable: Boolean) : Dialog(activity) {
    init {
        setCancelable(cancelable)
    }

    fun setCustomView(view: View) = setContentView(view)
}
