// Stand-in for the captcha verification service: validate() completes the check at once and hands a token to the listener.
package com.netease.nis.captcha

import android.content.Context
import java.util.UUID

interface CaptchaListener {
    fun onReady()
    fun onValidate(result: String, validate: String, msg: String)
    fun onClose(closeType: Captcha.CloseType)
    fun onError(code: Int, msg: String)
}

class CaptchaConfiguration private constructor(val captchaId: String, val listener: CaptchaListener?) {
    enum class ModeType { MODE_CAPTCHA, MODE_INTELLIGENT_NO_SENSE }

    class Builder {
        private var captchaId = ""
        private var listener: CaptchaListener? = null
        fun captchaId(id: String) = apply { captchaId = id }
        /**
         * size, mode, timeout and debug are ignored in this stub, while NetEase's builder applies
         * them.
         */
        fun size(size: String) = this
        fun mode(mode: ModeType) = this
        fun listener(l: CaptchaListener?) = apply { listener = l }
        fun timeout(ms: Long) = this
        fun debug(debug: Boolean) = this
        fun build(context: Context) = CaptchaConfiguration(captchaId, listener)
    }
}

class Captcha private constructor() {
    enum class CloseType { USER_CLOSE, VERIFY_SUCCESS_CLOSE, TIP_CLOSE }

    private var config: CaptchaConfiguration? = null

    fun init(config: CaptchaConfiguration) = apply { this.config = config }

    /**
     * Shows no challenge and never calls onError, unlike the real one, which waits for the user.
     */
    fun validate() {
        val l = config?.listener ?: return
        l.onReady()
        l.onValidate("true", "${config?.captchaId}:${UUID.randomUUID()}", "")
        l.onClose(CloseType.VERIFY_SUCCESS_CLOSE)
    }

    companion object {
        private val captcha = Captcha()
        fun getInstance() = captcha
    }
}
