// Stand-in for the app's server, its nine-grid lottery: the grid's prizes, the draws, the drawn prize and its payout.
package server

import com.brivalio.v.show.viewmodel.LotteryBean
import com.brivalio.v.show.viewmodel.LotteryConfig
import com.jingling.common.bean.LotteryData
import com.jingling.common.bean.WithdrawResult
import com.jingling.common.bean.caige.CaigeRedInfoBean
import com.jingling.common.bean.tx.WechatBean
import kotlin.random.Random

class LotteryRoutes(server: StubServer) {
    /** The grid: money (type 1), nothing (0), a red packet (2). */
    val prizes = listOf("0.05", "0.3", "0", "1.88", "0.5", "0.08", "0", "0.1").map {
        if (it == "0") LotteryData("谢谢参与") else LotteryData(it + "元", it, 1)
    } + LotteryData("红包", "0.2", 2)
    val drawsPerDay = 5
    var draws = 0
    /** The cell the next draw lands on; random when null. */
    var next: Int? = null
    /** The drawn prize not yet paid out. */
    var drawn: LotteryBean? = null
    /** Risk control: binding is refused while set. */
    var risky = false
    /** The Alipay user id and auth code of the last sign-in. */
    var alipay = listOf<String>()

    init {
        val account = server.account
        fun answer(bean: LotteryBean) = bean.apply {
            bindWx = account.wechatBound
            bindZfb = account.alipayBound
        }
        fun bind(code: String?) {
            if (risky || code.isNullOrEmpty()) throw Refused("绑定失败")
        }
        server.route("lottery/info") { answer(drawn ?: LotteryBean()) }
        server.route("lottery/config") { LotteryConfig("${drawsPerDay - draws}", prizes) }
        server.route("lottery/draw") {
            if (draws >= drawsPerDay) throw Refused("今日抽奖次数已用完")
            val i = next ?: Random.nextInt(prizes.size)
            next = null
            val p = prizes[i]
            val money = p.money.toDouble()
            drawn = LotteryBean(
                i, p.money, "${++draws}", p.type, if (p.type == 2) CaigeRedInfoBean("red$draws", p.money) else null,
                if (money >= 0.3) "lottery" else "", "MODE_CAPTCHA", isVerifyPhone = money >= 1
            )
            answer(drawn!!)
        }
        server.route("lottery/withdraw") { params ->
            val bean = drawn?.takeIf { it.type == 1 && it.withdrawId == params["withdrawId"] } ?: throw Refused("奖励已领取")
            account.pay("lottery", params.getValue("withdrawType").toInt(), bean.money.toDouble(), bean.captchaId, bean.isVerifyPhone)
            drawn = null
            WithdrawResult(bean.money, "提现成功")
        }
        server.route("lottery/bindWx") { params ->
            bind(params["code"])
            account.wechatBound = true
            WechatBean("o" + params["code"].hashCode(), "微信用户")
        }
        server.route("lottery/zfb") { alipay }
        server.route("lottery/bindZfb") { params ->
            val code = params["authCode"]
            bind(code)
            alipay = listOf(params["userId"].orEmpty().ifEmpty { "2088" + code.hashCode().toUInt() }, code!!)
            account.alipayBound = true
            200
        }
    }
}
