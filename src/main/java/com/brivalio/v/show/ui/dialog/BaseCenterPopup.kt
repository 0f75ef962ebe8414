/*
 * A base for centre popups that can add a banner ad below their content. It unregisters itself
 * from EventBus on dismiss, so a subclass that registered need not unregister.
 */
package com.brivalio.v.show.ui.dialog

import android.app.Activity
import android.view.ViewGroup
import com.jingling.common.bean.BottomADParam
import com.lxj.xpopup.core.CenterPopupView
import org.greenrobot.eventbus.EventBus
import unnamed.AdManager
import unnamed.AdParams

/** A centre popup that can carry a bottom banner ad; it leaves EventBus when it closes. */
open class BaseCenterPopup(private val activity: Activity) : CenterPopupView(activity) {
    fun loadBottomAd(container: ViewGroup, param: BottomADParam) {
        // Nothing happens when param.show is false; only codeId is passed to the ad.
        if (param.show) AdManager.showBannerAd(activity, container, AdParams(codeId = param.codeId))
    }

    override fun onDismiss() {
        // The check lets popups that never registered dismiss without an unregister call.
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this)
    }
}
