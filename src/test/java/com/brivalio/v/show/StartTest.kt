/*
 * Launches the app and checks that each panel lists exactly the server's item amounts, in order.
 */
package com.brivalio.v.show

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test

/** The start; run alone (README), it prints what the screen shows. */
class StartTest : AppTest() {
    @Test
    fun startShowsBothPanelsWithTheServersAmounts() {
        val activity = launch()
        // Only texts made of digits and dots followed by 元 count, such as 1.0元, so balance lines
        // with other words are left out.
        fun panel(id: Int) = texts(activity.findViewById<View>(id)).filter { it.matches(Regex("[\\d.]+元")) }
        waitFor("both lists") { panel(R.id.goldCoinContainer).isNotEmpty() && panel(R.id.redPaperContainer).isNotEmpty() }
        println(texts(activity.window.decorView).joinToString("\n"))
        assertEquals(server.withdraw.ybItems.map { "${it.money}元" }, panel(R.id.goldCoinContainer))
        assertEquals(server.withdraw.goldItems.map { "${it.money}元" }, panel(R.id.redPaperContainer))
    }
}
