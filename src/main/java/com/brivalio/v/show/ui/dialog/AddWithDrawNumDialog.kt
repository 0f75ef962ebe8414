/*
 * A popup tracking rewarded videos. It shows count against need on a text and a progress bar, and
 * its button loads a reward ad. The caller pushes new numbers through updateProgress, and the
 * popup closes once count reaches need. Nothing in the ad request changes the numbers; they change
 * only through updateProgress.
 */
package com.brivalio.v.show.ui.dialog

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.ProgressBar
import android.widget.TextView
import com.brivalio.v.show.R
import com.jingling.ad.msdk.presenter.BestInterFullRewardAdPresenter
import com.jingling.common.event.RewardEventCode
import com.lxj.xpopup.core.CenterPopupView
import unnamed.RewardAdCallback
import unnamed.RewardAdRequest

/** Videos watched today against those needed; its button plays one more; it closes once enough are watched. */
@SuppressLint("ViewConstructor")
class AddWithDrawNumDialog(private val activity: Activity, private var count: Int, private var need: Int) : CenterPopupView(activity) {
    override fun getImplLayoutId() = R.layout.dialog_add_withdraw_num

    override fun onCreate() {
        // Shows the constructor's numbers at once. If count already meets need, the popup
        // dismisses during its own creation.
        showProgress()
        popupImplView.findViewById<TextView>(R.id.btnWatch).setOnClickListener {
            val presenter = BestInterFullRewardAdPresenter.instance(activity)
            // Each click builds a fresh request, with no listener set, and hands it to the shared
            // presenter.
            val requestInfo = RewardAdRequest(activity, 16000)
            requestInfo.setParams(RewardEventCode.VIDEO_REWARD, "", "")
            requestInfo.setListener(null)
            presenter.loadAd(activity, requestInfo.build(), RewardAdCallback(requestInfo))
        }
    }

    fun updateProgress(count: Int, need: Int) {
        this.count = count
        this.need = need
        // The views are refreshed only while the popup is shown; otherwise the stored numbers
        // appear when onCreate runs.
        if (isShow) showProgress()
    }

    private fun showProgress() {
        popupImplView.findViewById<TextView>(R.id.tvProgress).text = context.getString(R.string.wd_video_progress, count, need)
        popupImplView.findViewById<ProgressBar>(R.id.pbVideo).apply {
            // max is set before progress, so a count above the old max is not clamped. For
            // example, with max 2, setting 5 and then 3 shows 3 of 5.
            max = need
            progress = count
        }
        if (count >= need) dismiss()
    }
}
