/*
 * Shares BaseDbFragment's inflateBinding and createViewModel but has no initData or mActivity. It
 * also tracks isDialogShowing and offers triggerRefresh.
 */
package com.jingling.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModel

/** BaseDbFragment for a DialogFragment; triggerRefresh closes it and hands its argument to the host. */
abstract class BaseVmDbDialogFragment<VM : ViewModel, DB : ViewDataBinding> : DialogFragment() {
    lateinit var mViewModel: VM
    lateinit var mDatabind: DB
    /** Set by the host: called with triggerRefresh's argument after the dialog closes. */
    var refreshListener: ((Any) -> Unit)? = null
    var isDialogShowing = false
        private set
    val isFragmentDestroy get() = !isAdded || view == null

    abstract fun layoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)
    open fun createObserver() {}

    fun setDialogShowing(showing: Boolean) {
        isDialogShowing = showing
    }

    fun triggerRefresh(any: Any) {
        // Dismissing with state loss allowed lets this run after onSaveInstanceState. The listener
        // is called even when the dialog is no longer added.
        if (isAdded) dismissAllowingStateLoss()
        refreshListener?.invoke(any)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mDatabind = inflateBinding(inflater, layoutId(), container)
        return mDatabind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mViewModel = createViewModel()
        mDatabind.lifecycleOwner = viewLifecycleOwner
        // Set once the view exists. Only setDialogShowing clears it, so it stays true after
        // dismissal unless the host resets it.
        isDialogShowing = true
        initView(savedInstanceState)
        createObserver()
    }
}
