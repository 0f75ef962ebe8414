// Stand-in for the XPopup popup library: a popup is a view laid over the activity's content and removed again.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

abstract class BasePopupView(context: Context) : FrameLayout(context), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    lateinit var popupImplView: View
    var isShow = false
        private set

    override fun getLifecycle(): Lifecycle = registry

    protected open fun getImplLayoutId() = 0

    protected open fun onCreate() {}

    protected open fun onDismiss() {}

    open fun show(): BasePopupView {
        if (isShow) return this
        if (registry.currentState == Lifecycle.State.INITIALIZED) {
            popupImplView = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            addView(popupImplView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            // Taps are swallowed and only dismiss() removes the popup, unlike XPopup, which by
            // default also dismisses on a touch outside or the back key.
            isClickable = true
            onCreate()
        }
        (context as Activity).findViewById<ViewGroup>(android.R.id.content).addView(this, LayoutParams(-1, -1))
        isShow = true
        registry.currentState = Lifecycle.State.RESUMED
        return this
    }

    open fun dismiss() {
        if (!isShow) return
        isShow = false
        (parent as? ViewGroup)?.removeView(this)
        registry.currentState = Lifecycle.State.DESTROYED
        onDismiss()
    }
}

open class CenterPopupView(context: Context) : BasePopupView(context)
