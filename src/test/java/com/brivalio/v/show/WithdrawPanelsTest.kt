/*
 * Exercises the two withdraw panels, goldCoinContainer and redPaperContainer, end to end. The
 * tests cover choosing an amount, binding an account, passing checks, and the server's payouts and
 * refusals. Helpers find views by exact text or id and let 20 ms of looper time pass after each
 * tap. Payouts are read back from the server as kind, channel and amount.
 */
package com.brivalio.v.show

import android.Manifest
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jingling.common.app.appViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

class WithdrawPanelsTest : AppTest() {
    /**
     * Lists the view and all its descendants depth first, hidden ones included, unlike texts.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
    /** Taps the view, then lets a frame pass, as between a user's taps. */
    private fun tap(view: View) {
        view.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
    /**
     * Taps the first TextView whose text equals the string exactly; it throws if there is none.
     */
    private fun View.click(text: String) = tap(all().first { it is TextView && it.text == text })
    private fun View.click(id: Int) = tap(findViewById(id))
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun message() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The first withdraw tap of a panel binds Alipay. */
    private fun View.bindAlipay() {
        click(R.id.btnWithdraw)
        waitFor("Alipay bound") { appViewModel().alipayBound.value == true }
    }

    @Test
    fun yuanbaoPanelWithdrawsToWechatAfterSecurityDialogAndCaptcha() {
        val yb = launch().findViewById<View>(R.id.goldCoinContainer)
        yb.click("1.0元")
        // With WeChat chosen, the first withdraw tap binds WeChat and pays nothing.
        yb.click(R.id.swWechat)
        yb.click(R.id.btnWithdraw)
        waitFor("WeChat bound") { appViewModel().wechatBound.value == true }
        yb.click(R.id.btnWithdraw)
        // Presses verify_btn on the newest dialog before the payout can proceed.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.verify_btn).performClick()
        // The server's balance after the 1.00 payout on channel 1.
        waitFor("the new balance") { yb.text(R.id.tvYuan) == "≈4.00元" }
        assertEquals("提现成功，1.00元已转入您的微信", message())
        assertEquals(listOf(Triple("yb", 1, 1.0)), server.account.payouts)
    }

    @Test
    fun redPacketPanelUnlocksItemByVideoThenWithdrawsItToAlipayAfterPhoneCheck() {
        // Granted up front, so the phone check runs without a permission prompt.
        shadowOf(getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val red = launch().findViewById<View>(R.id.redPaperContainer)
        red.click("1.0元")
        // A locked item offers unlocking. The tap below plays a reward video, after which the
        // server records g3 as unlocked.
        assertEquals("立即解锁提现", red.text(R.id.btnWithdraw))
        red.click(R.id.btnWithdraw)
        waitFor("the unlocked item") { "g3" in server.withdraw.unlocked && red.text(R.id.btnWithdraw) == "去提现" }
        red.click("1.0元")
        red.bindAlipay()
        red.click(R.id.btnWithdraw)
        waitFor("the new balance") { red.text(R.id.tvYuan) == "我的红包：2.00元" }
        assertEquals(listOf(Triple("gold", 2, 1.0)), server.account.payouts)
    }

    @Test
    fun redPacketPanelPhoneCheckWithThePermissionDeniedRunsOnEveryWithdrawal() {
        val activity = launch()
        val red = activity.findViewById<View>(R.id.redPaperContainer)
        red.click("1.0元")
        red.click(R.id.btnWithdraw)
        waitFor("the unlocked item") { red.text(R.id.btnWithdraw) == "去提现" }
        red.click("1.0元")
        red.bindAlipay()
        // Both rounds request the permission again and pay after the denial, so a denial is not
        // remembered between withdrawals.
        for (n in 1..2) {
            red.click("1.0元")
            red.click(R.id.btnWithdraw)
            // Feeds the last permission request back to the activity as denied.
            val asked = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            waitFor("withdrawal $n") { server.account.payouts.size == n }
        }
    }

    @Test
    fun redPacketPanelVideoCountDialogThenWithdrawalThenRandomWithdrawal() {
        val page = launch().window.decorView
        val red = page.findViewById<View>(R.id.redPaperContainer)
        red.click("0.5元")
        red.bindAlipay()
        red.click(R.id.btnWithdraw)
        // The first withdraw tap on 0.5元 opens a video-count dialog at 1 of 3.
        assertTrue(texts(page).contains("今日已看视频 1/3"))
        page.click(R.id.btnWatch)
        waitFor("a video counted") { texts(page).contains("今日已看视频 2/3") }
        // The third counted video closes the dialog, and the next withdraw tap pays.
        page.click(R.id.btnWatch)
        waitFor("the dialog closed") { page.findViewById<View>(R.id.btnWatch) == null }
        red.click(R.id.btnWithdraw)
        waitFor("the new balance") { red.text(R.id.tvYuan) == "我的红包：2.50元" }
        // btnAd withdraws an amount chosen by the server, recorded as sjtx on channel 2. Only kind
        // and channel are fixed, so the message is checked against the paid amount.
        red.click(R.id.btnAd)
        waitFor("the ad button gone") { red.findViewById<View>(R.id.btnAd).visibility == View.GONE }
        val (kind, channel, money) = server.account.payouts.last()
        assertEquals(listOf("sjtx", 2), listOf(kind, channel))
        assertEquals("提现成功，%.2f元已转入您的支付宝".format(money), message())
    }

    @Test
    fun refusals() {
        val page = launch()
        val yb = page.findViewById<View>(R.id.goldCoinContainer)
        val red = page.findViewById<View>(R.id.redPaperContainer)
        // The 10.0, 5.0 and 2.0 items are each refused with their own toast, and none is paid.
        yb.click("10.0元")
        yb.click(R.id.btnWithdraw)
        assertEquals("元宝不足", toast())
        red.click("5.0元")
        red.click(R.id.btnWithdraw)
        assertEquals("红包不足", toast())
        red.click("2.0元")
        red.click(R.id.btnWithdraw)
        assertEquals("明日登录解锁", toast())
        yb.click("0.3元")
        yb.bindAlipay()
        // With the limit at 0, the server refuses. The app shows the message and reloads until
        // payNum2 is 0, and the next tap is refused by toast.
        server.account.dailyLimit = 0
        yb.click(R.id.btnWithdraw)
        waitFor("the server's refusal and the reload") { appViewModel().redPaperResult.value?.payNum2 == 0 }
        assertEquals("今日付款次数超过限制，请明日再来！", message())
        yb.click(R.id.btnWithdraw)
        assertEquals("今日付款次数超过限制，请明日再来！", toast())
        assertTrue(server.account.payouts.isEmpty())
    }
}
