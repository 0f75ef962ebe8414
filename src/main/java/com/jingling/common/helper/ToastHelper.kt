/*
 * Shows a short toast on the app context and silently drops null or empty messages.
 */
package com.jingling.common.helper

import android.widget.Toast
import com.jingling.common.app.AppConfig

object ToastHelper {
    fun showToast(msg: String?) {
        if (!msg.isNullOrEmpty()) Toast.makeText(AppConfig.instance, msg, Toast.LENGTH_SHORT).show()
    }
}
