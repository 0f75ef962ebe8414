/*
 * Drives the lottery fragment against the server's chosen draw and checks payouts, toasts and
 * closing. draw waits for the nine-item grid, presses start, and asserts that lavShouzhi is gone
 * at once. Each test then waits on looper-driven server answers.
 */
package com.brivalio.v.show

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.brivalio.v.show.ui.dialog.NineLotteryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class LotteryTest : AppTest() {
    /** Opens the lottery, has the server's next draw land on cell and presses start. */
    private fun draw(activity: MainActivity, cell: Int): NineLotteryFragment {
        server.lottery.next = cell
        activity.findViewById<View>(R.id.btnLottery).performClick()
        var lottery: NineLotteryFragment? = null
        waitFor("the grid") {
            // Looked up again on every step, since the fragment may not be added under the tag
            // "lottery" yet.
            lottery = activity.supportFragmentManager.findFragmentByTag("lottery") as NineLotteryFragment?
            lottery?.view?.findViewById<RecyclerView>(R.id.withdrawList)?.adapter?.itemCount == 9
        }
        val view = lottery!!.requireView()
        view.findViewById<View>(R.id.startButton).performClick()
        assertEquals(View.GONE, view.findViewById<View>(R.id.lavShouzhi).visibility)
        return lottery!!
    }

    @Test
    fun prizeIsPaidOut() {
        val activity = launch()
        // Expects exactly one payout, tagged lottery, on channel 1 for 1.88, and the lottery
        // fragment removed.
        val lottery = draw(activity, 3) // 1.88元: WeChat binding, captcha, phone check
        waitFor("the payment") { texts(activity.window.decorView).contains("1.88元已提现到微信") }
        assertEquals(listOf(Triple("lottery", 1, 1.88)), server.account.payouts)
        assertFalse(lottery.isAdded)
        // popupButton1 closes the result popup, after which no popupText remains.
        activity.findViewById<View>(R.id.popupButton1).performClick()
        assertEquals(null, activity.findViewById(R.id.popupText))
    }

    @Test
    fun noMoneyBindFailureAndRefusal() {
        val activity = launch()
        val empty = draw(activity, 2) // 谢谢参与
        waitFor("the lottery to close") { !empty.isAdded }
        // With risky set, the Alipay binding fails and shows the toast waited for below. It is
        // cleared before popupButton2 retries the binding. The zero daily limit then refuses the
        // payout.
        server.lottery.risky = true
        server.account.dailyLimit = 0
        val lottery = draw(activity, 0) // 0.05元: Alipay binding
        waitFor("the bind dialog") { ShadowToast.showedToast("支付宝绑定失败") }
        server.lottery.risky = false
        activity.findViewById<View>(R.id.popupButton2).performClick()
        waitFor("the refusal") { ShadowToast.showedToast("今日付款次数超过限制，请明日再来！") && !lottery.isAdded }
        assertTrue(server.account.alipayBound)
        assertEquals(listOf<Any>(), server.account.payouts)
    }
}
