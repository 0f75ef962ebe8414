/*
 * Checks that back opens an exit popup whose cancel keeps the activity and whose confirm finishes
 * it.
 */
package com.brivalio.v.show

import android.view.View
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExitToRetainTest : AppTest() {
    @Test
    fun backOpensTheExitPopupWhereCancelStaysAndConfirmCloses() {
        val activity = launch()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        activity.onBackPressed()
        // The newest child of the content view is taken as the popup just shown.
        val popup = content.getChildAt(content.childCount - 1)
        assertTrue(texts(popup).contains(activity.getString(R.string.exit_title)))
        popup.findViewById<View>(R.id.tv_cancel).performClick()
        // A null parent means the popup's view was removed from the content.
        assertEquals(null, popup.parent)
        assertFalse(activity.isFinishing)

        activity.onBackPressed()
        val again = content.getChildAt(content.childCount - 1)
        again.findViewById<View>(R.id.tv_confirm).performClick()
        assertEquals(null, again.parent)
        assertTrue(activity.isFinishing)
    }
}
