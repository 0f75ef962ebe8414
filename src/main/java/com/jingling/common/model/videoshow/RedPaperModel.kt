/*
 * Describes the withdraw page's data. Balances and rates for the two currencies are strings,
 * counters are ints, and there are two item lists, each item carrying its amount, captcha settings
 * and phone-check flag. Every constructor parameter has a default, so any level can be built from
 * nothing.
 */
package com.jingling.common.model.videoshow

/** The withdraw page's data (withdraw/info). */
class RedPaperModel {
    data class Result(
        val lList: LList = LList(),
        val isVerifyCaptcha: Boolean = false,
        val yzsm: String = "",
        val userYbNum: String = "0",
        val ybToYuan: String = "0",
        val ybGuiZeUrl: String = "",
        val payNum2: Int = 0,
        val goldToYuan: String = "0",
        val userGoldNum: String = "0",
        val glGuiZeUrl: String = "",
        val tiXianTaDayNum: Int = 0,
        val sjtxSwitch: Boolean = false,
        val sjtxToday: Boolean = false,
        val payNum1: Int = 0
    ) {
        data class LList(val userYbList: List<UserYb> = emptyList(), val userGoldList: List<UserGold> = emptyList()) {
            data class UserYb(
                val id: Int = 0,
                val money: Double = 0.0,
                val captchaId: String = "",
                val verifyMode: String = "",
                val isVerifyPhone: Int = 0,
                val isBig: Boolean = false
            ) {
                /**
                 * UI selection state sits outside the constructor, so equals, hashCode, copy and
                 * toString ignore it.
                 */
                var select = false
            }

            data class UserGold(
                val withdrawId: String = "",
                val type: String = "",
                val money: Double = 0.0,
                val showMoney: Boolean = true,
                val explText: String = "",
                val isVerifyPhone: Int = 0,
                val captchaId: String = "",
                val verifyMode: String = "",
                val dayVideo: Int = 0,
                val needVideo: Int = 0,
                val isBig: Boolean = false
            ) {
                /**
                 * Likewise ignored by the data-class methods, so two items that differ only in
                 * isSelect compare equal.
                 */
                var isSelect = false
            }
        }
    }
}
