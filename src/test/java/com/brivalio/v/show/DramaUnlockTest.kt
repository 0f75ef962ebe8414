/*
 * Checks the drama unlock popup: which episodes reach the server, how the activity's unlocked set
 * grows, and that reopening or closing unlocks nothing.
 */
package com.brivalio.v.show

import android.content.Intent
import android.view.View
import com.bytedance.sdk.dp.DPDrama
import com.brivalio.v.show.ui.dialog.DramaUnlockDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class DramaUnlockTest : AppTest() {
    @Test
    fun unlockSpendsTheVideosRedIdOnTheWorkedOutEpisodes() {
        // Episode 5 of 6 with 1 already unlocked. The expected set {5, 6, 2} is the current
        // episode, the last one, then the lowest still locked, skipping 1.
        val activity = launch(Intent().putExtra("dramaId", 7L).putExtra("index", 5).putExtra("total", 6))
        activity.unlockedEpisodes.add(1)
        activity.findViewById<View>(R.id.btnDrama).performClick()
        val popup = popups<DramaUnlockDialog>(activity).single()
        popup.findViewById<View>(R.id.btnUnlock).performClick()
        waitFor("the unlock") { !popup.isShow }
        assertEquals(setOf(5, 6, 2), server.drama.unlocked[7L])
        assertEquals(setOf(1, 5, 6, 2), activity.unlockedEpisodes)
        // The unlock click is counted exactly once as a statistics event.
        assertEquals(1, server.account.events["shuajuunlockpopup_click"])
    }

    @Test
    fun fewerLockedEpisodesThanTheCountAreEachSentOnce() {
        val activity = launch()
        var episodes: List<Int>? = null
        // Index 2 of 3 with episode 1 unlocked leaves only 2 and 3 locked. That is fewer than the
        // count of 3, so each is listed once.
        val popup = DramaUnlockDialog.show(activity, DPDrama(7L, 2, 3), setOf(1), 3, "", "") { episodes = it.jiShu }!!
        popup.findViewById<View>(R.id.btnUnlock).performClick()
        waitFor("the unlock") { !popup.isShow }
        assertEquals(listOf(2, 3), episodes)
    }

    @Test
    fun closeButtonAndASecondShowCloseThePopup() {
        val activity = launch()
        val open = activity.findViewById<View>(R.id.btnDrama)
        open.performClick()
        val first = popups<DramaUnlockDialog>(activity).single()
        open.performClick()
        val second = popups<DramaUnlockDialog>(activity).single()
        // A second open replaces the first popup instead of stacking a second one.
        assertFalse(first.isShow || first === second)
        second.findViewById<View>(R.id.btnClose).performClick()
        assertEquals(emptyList<DramaUnlockDialog>(), popups<DramaUnlockDialog>(activity))
        assertEquals(emptyMap<Long, Set<Int>>(), server.drama.unlocked)
    }
}
