// Stand-in for the app's server, withdraw part: amounts on offer, unlocks, WeChat/Alipay binding, checks, payouts.
package server

import com.jingling.common.app.WithdrawParams
import com.jingling.common.app.WxAuthResult
import com.jingling.common.model.videoshow.RedPaperModel
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserGold
import com.jingling.common.model.videoshow.RedPaperModel.Result.LList.UserYb
import com.jingling.common.model.videoshow.YiDunVerifyModel
import java.util.UUID
import kotlin.random.Random

class WithdrawRoutes(server: StubServer) {
    private val account = server.account
    /** The yuanbao amounts on offer, with their checks. */
    val ybItems = listOf(UserYb(1, 0.3), UserYb(2, 1.0, "cap-yb", "MODE_CAPTCHA", isBig = true), UserYb(3, 10.0))
    /** The red-packet amounts on offer; one with an explText is not reached until unlocked. */
    val goldItems = listOf(
        UserGold("g1", "normal", 0.3),
        UserGold("g2", "normal", 0.5, dayVideo = 1, needVideo = 3),
        UserGold("g3", "normal", 1.0, explText = "看视频解锁", isVerifyPhone = 1),
        UserGold("g4", "normal", 2.0, explText = "明日登录解锁"),
        UserGold("g5", "normal", 5.0)
    )
    val unlocked = HashSet<String>()
    var sjtxSwitch = true
    var sjtxToday = false
    /** Others' withdrawals today, before this account's. */
    var tiXianTaDayNum = 1280
    /** The random withdrawal offered and not yet paid. */
    private var random: WithdrawParams? = null
    /** WeChat tokens handed out: token to openId. */
    private val wxTokens = HashMap<String, String>()
    private var alipayAuthInfo = ""

    private fun reached(item: UserGold) = item.explText.isEmpty() || item.withdrawId in unlocked

    private fun yuan(money: Double) = "%.2f".format(money)

    private fun paid(channel: Int, money: String) = "提现成功，${money}元已转入您的" + if (channel == 1) "微信" else "支付宝"

    init {
        server.route("withdraw/info") {
            RedPaperModel.Result(
                RedPaperModel.Result.LList(ybItems, goldItems.map { it.copy(showMoney = reached(it)) }),
                isVerifyCaptcha = ybItems.any { it.captchaId.isNotEmpty() },
                yzsm = "大额提现需先完成<b>安全验证</b>",
                userYbNum = "%.0f".format(account.ybYuan * 10000),
                ybToYuan = yuan(account.ybYuan),
                payNum2 = account.payLeft("yb"),
                goldToYuan = yuan(account.goldYuan),
                userGoldNum = "%.0f".format(account.goldYuan * 10000),
                tiXianTaDayNum = tiXianTaDayNum + account.payouts.size,
                sjtxSwitch = sjtxSwitch,
                sjtxToday = sjtxToday,
                payNum1 = account.payLeft("gold")
            )
        }
        server.route("withdraw/unlock") {
            goldItems.firstOrNull { !reached(it) && it.explText != "明日登录解锁" }?.withdrawId?.also { unlocked += it }
        }
        server.route("wechat/token") { p ->
            val code = p["code"].orEmpty()
            if (code.isEmpty()) throw Refused("微信授权失败")
            WxAuthResult(UUID.randomUUID().toString(), "o" + code.hashCode(), "u" + code.hashCode()).also { wxTokens[it.token] = it.openId }
        }
        server.route("wechat/bind") { p ->
            if (wxTokens[p["token"]] != p["openId"]) throw Refused("微信绑定失败")
            account.wechatBound = true
        }
        server.route("alipay/authInfo") { "apiname=com.alipay.account.auth&target_id=${UUID.randomUUID()}".also { alipayAuthInfo = it } }
        server.route("alipay/bind") { p ->
            if (p["authInfo"] != alipayAuthInfo || p["authCode"].isNullOrEmpty()) throw Refused("支付宝绑定失败")
            account.alipayBound = true
        }
        server.route("captcha/check") { p ->
            val id = p["captchaId"].orEmpty()
            YiDunVerifyModel.Result(p["validate"].orEmpty().startsWith("$id:").also { if (it) account.captchaPassed += id })
        }
        server.route("phone/check") { p ->
            if (p["token"].isNullOrEmpty() || p["accessToken"].isNullOrEmpty()) throw Refused("手机号验证失败")
            account.phonePassed = true
        }
        server.route("withdraw/pay") { p ->
            val yb = p["kind"] == "2"
            val item = if (yb) ybItems.find { it.id.toString() == p["id"] }?.run { Triple(money, captchaId, isVerifyPhone) }
            else goldItems.find { it.withdrawId == p["id"] && reached(it) }?.run { Triple(money, captchaId, isVerifyPhone) }
            val (money, captchaId, phone) = item ?: throw Refused("该金额暂不可提现")
            if (money > if (yb) account.ybYuan else account.goldYuan) throw Refused(if (yb) "元宝不足" else "红包不足")
            val channel = p.getValue("payType").toInt()
            account.pay(if (yb) "yb" else "gold", channel, money, captchaId, phone == 1)
            if (yb) account.ybYuan -= money else account.goldYuan -= money
            paid(channel, yuan(money))
        }
        server.route("withdraw/randomParams") {
            if (sjtxToday) throw Refused("今日已随机提现")
            random ?: WithdrawParams("sjtx", "random", yuan(0.1 + Random.nextInt(40) / 100.0)).also { random = it }
        }
        server.route("withdraw/random") { p ->
            val params = random?.takeIf { it.withdrawId == p["withdrawId"] && it.withdrawMoney == p["withdrawMoney"] }
                ?: throw Refused("随机提现已失效")
            val channel = if (account.wechatBound) 1 else 2
            account.pay("sjtx", channel, params.withdrawMoney.toDouble(), null, false)
            sjtxToday = true
            random = null
            paid(channel, params.withdrawMoney)
        }
    }
}
