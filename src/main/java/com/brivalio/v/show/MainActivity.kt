/*
 * Hosts the withdraw page. On first creation it adds the yuanbao and red-packet panel fragments,
 * then ties app-wide events to server calls and buttons to the lottery and drama-unlock popups.
 * rewardUnlock and both lottery callbacks end in loadRedPaper, which refreshes the data the panels
 * observe. sjtxTrigger fetches random withdraw parameters into withdrawParams. Back press asks for
 * confirmation in the exit popup before the page closes.
 */
package com.brivalio.v.show

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.bytedance.sdk.dp.DPDrama
import com.jingling.common.app.appViewModel
import com.jingling.common.network.Api
import com.brivalio.v.show.ui.dialog.DramaUnlockDialog
import com.brivalio.v.show.ui.dialog.ExitToRetainDialog
import com.brivalio.v.show.ui.dialog.NineLotteryFragment
import com.brivalio.v.show.ui.fragment.GoldCoinFragment
import com.brivalio.v.show.ui.fragment.RedPaperFragment
import unnamed.AppConfigHolder

/** The withdraw page: the yuanbao and red-packet panels, the lottery, the drama unlock and the exit popup. */
class MainActivity : FragmentActivity() {
    /** The episodes unlocked so far, passed to the next unlock popup. */
    val unlockedEpisodes = HashSet<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Only on first creation: after a recreation the fragment manager restores the panels
        // itself, and adding them again would stack a second copy in each container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.goldCoinContainer, GoldCoinFragment())
                .add(R.id.redPaperContainer, RedPaperFragment())
                .commitNow()
        }
        val vm = appViewModel()
        // Each rewardUnlock event reports the unlock to the server and, on success, reloads the
        // page data.
        vm.rewardUnlock.observe(this) { Api.post<Any?>("withdraw/unlock") { vm.loadRedPaper() } }
        vm.sjtxTrigger.observe(this) { Api.post<com.jingling.common.app.WithdrawParams>("withdraw/randomParams") { vm.withdrawParams.value = it } }
        findViewById<android.view.View>(R.id.btnLottery).setOnClickListener { showLottery() }
        findViewById<android.view.View>(R.id.btnDrama).setOnClickListener { showUnlock() }
        // Loads the shared config that NineLotteryViewModel later reads for its countdown's
        // auto_jump_time.
        AppConfigHolder.load()
        vm.loadRedPaper()
    }

    private fun showLottery() {
        // The constructor callback and refreshListener both reload the page data, so the panels
        // reflect whatever the lottery changed.
        NineLotteryFragment { appViewModel().loadRedPaper() }
            .apply { refreshListener = { appViewModel().loadRedPaper() } }
            .show(supportFragmentManager, "lottery")
    }

    private fun showUnlock() {
        // Drama id, episode index and total come from the launching intent; with no extras this is
        // drama 1, episode 1 of 6.
        val drama = DPDrama(intent.getLongExtra("dramaId", 1L), intent.getIntExtra("index", 1), intent.getIntExtra("total", 6))
        // The popup gets the episodes unlocked so far and a count of 3. The episodes the server
        // reports in jiShu join the set, duplicates ignored, so the next popup starts from them.
        DramaUnlockDialog.show(
            this, drama, unlockedEpisodes, 3,
            "观看视频解锁 <font color='#FF3B30'>3</font> 集", "解锁后可免费观看后续剧情"
        ) { bean -> bean.jiShu?.let { unlockedEpisodes.addAll(it) } }
    }

    override fun onBackPressed() {
        // finish runs only from the popup's confirm callback and super.onBackPressed is never
        // called, so back alone never closes the page.
        ExitToRetainDialog(this, getString(R.string.exit_title)) { finish() }.show()
    }
}
