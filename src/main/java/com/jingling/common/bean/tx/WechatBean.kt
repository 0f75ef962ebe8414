/*
 * Holds a WeChat openId and nickname, each defaulting to an empty string.
 */
package com.jingling.common.bean.tx

data class WechatBean(val openId: String = "", val nickName: String = "")
