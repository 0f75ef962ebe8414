// Stand-in for Alipay sign-in: the user agrees at once; the answer carries an auth code.
package com.alipay.sdk.app

import android.content.Context
import java.util.UUID

class AuthTask(context: Context) {
    /**
     * Ignores authInfo and showLoading and reports success with no Alipay sign-in shown.
     */
    fun authV2(authInfo: String, showLoading: Boolean): Map<String, String> =
        mapOf("resultStatus" to "9000", "auth_code" to "ali-" + UUID.randomUUID())
}
