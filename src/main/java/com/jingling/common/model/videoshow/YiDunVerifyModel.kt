/*
 * Wraps the server's captcha-token verdict; result stays null when it is not given.
 */
package com.jingling.common.model.videoshow

class YiDunVerifyModel {
    /** The server's check of a captcha token. */
    data class Result(val result: Boolean? = null)
}
