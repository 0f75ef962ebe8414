// Stand-in for the app's server: HTTP on this machine's loopback, its state in memory, each answer computed from
// the request and that state. start() points the app's "app.server" setting at it.
package server

import com.google.gson.Gson
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A refusal: answered as {"code":400,"msg":message}. */
class Refused(message: String) : Exception(message)

/** The one user's account, shared by every part of the server. */
class Account {
    /** The yuanbao balance, in yuan, and the red-packet (gold) balance, in yuan. */
    var ybYuan = 5.0
    var goldYuan = 3.0
    var wechatBound = false
    var alipayBound = false
    /** Captcha ids passed and a phone check passed, each good for one withdrawal. */
    val captchaPassed = HashSet<String>()
    var phonePassed = false
    /** Payouts today by kind ("yb", "gold", "lottery") against the daily limit. */
    val paidToday = HashMap<String, Int>()
    var dailyLimit = 3
    /** Every payout: kind, channel (1 WeChat, 2 Alipay), amount. */
    val payouts = ArrayList<Triple<String, Int, Double>>()
    /** Counted statistics events. */
    val events = HashMap<String, Int>()

    fun payLeft(kind: String) = dailyLimit - (paidToday[kind] ?: 0)

    /** Pays amount out of the balance of kind over channel, once the limit, binding and checks allow it. */
    fun pay(kind: String, channel: Int, amount: Double, captchaId: String?, phone: Boolean) {
        if (payLeft(kind) <= 0) throw Refused("今日付款次数超过限制，请明日再来！")
        if (!(if (channel == 1) wechatBound else alipayBound)) throw Refused("请先绑定" + if (channel == 1) "微信" else "支付宝")
        if (!captchaId.isNullOrEmpty() && !captchaPassed.remove(captchaId)) throw Refused("请先完成安全验证")
        if (phone && !phonePassed) throw Refused("请先完成手机验证")
        if (phone) phonePassed = false
        paidToday.merge(kind, 1, Int::plus)
        payouts.add(Triple(kind, channel, amount))
    }
}

class StubServer {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val routes = HashMap<String, (Map<String, String>) -> Any?>()
    private val gson = Gson()
    val account = Account()
    var autoJumpTime = 5

    fun route(path: String, handler: (Map<String, String>) -> Any?) {
        routes[path] = handler
    }

    val withdraw = WithdrawRoutes(this)
    val lottery = LotteryRoutes(this)
    val drama = DramaRoutes(this)

    init {
        route("app/config") { mapOf("auto_jump_time" to autoJumpTime) }
        route("stat/event") { account.events.merge(it.getValue("id"), 1, Int::plus) }
        http.createContext("/") { ex ->
            val params = ex.requestBody.reader().readText().split("&").filter { it.contains("=") }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val answer = try {
                val handler = routes[ex.requestURI.path.removePrefix("/")] ?: throw Refused("no such path")
                mapOf("code" to 200, "msg" to "", "data" to synchronized(this) { handler(params) })
            } catch (e: Exception) {
                mapOf("code" to if (e is Refused) 400 else 500, "msg" to (e.message ?: e.toString()))
            }
            val bytes = gson.toJson(answer).toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply {
        http.start()
        System.setProperty("app.server", "http://${http.address.hostString}:${http.address.port}/")
    }

    fun stop() = http.stop(0)
}
