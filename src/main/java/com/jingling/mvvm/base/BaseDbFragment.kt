/*
 * onCreateView inflates layoutId() into mDatabind. onViewCreated then creates the view model by
 * reflection, binds the view lifecycle, and calls initView, createObserver and initData in that
 * order. The lateinit fields are unset until those callbacks run.
 */
package com.jingling.mvvm.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/** A fragment whose view model (the first type argument) and binding come from layoutId(). */
abstract class BaseDbFragment<VM : ViewModel, DB : ViewDataBinding> : Fragment() {
    lateinit var mViewModel: VM
    lateinit var mDatabind: DB
    lateinit var mActivity: FragmentActivity

    abstract fun layoutId(): Int
    abstract fun initView(savedInstanceState: Bundle?)
    open fun createObserver() {}
    open fun initData() {}
    /**
     * True once the fragment is detached or its view is gone; asynchronous callbacks can test it
     * before touching views.
     */
    fun isFragmentDestroy() = !isAdded || view == null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mDatabind = inflateBinding(inflater, layoutId(), container)
        return mDatabind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        mActivity = requireActivity()
        mViewModel = createViewModel()
        mDatabind.lifecycleOwner = viewLifecycleOwner
        initView(savedInstanceState)
        createObserver()
        initData()
    }
}

/**
 * The !! turns a layout that yields no binding into an immediate exception.
 */
internal fun <DB : ViewDataBinding> inflateBinding(inflater: LayoutInflater, layoutId: Int, container: ViewGroup?): DB =
    DataBindingUtil.bind(inflater.inflate(layoutId, container, false))!!

/**
 * Reads the first type argument of the direct superclass, so the concrete fragment must extend the
 * generic base itself. A non-generic middle class makes the cast throw. The model is scoped to
 * this fragment.
 */
@Suppress("UNCHECKED_CAST")
internal fun <VM : ViewModel> Fragment.createViewModel(): VM =
    ViewModelProvider(this).get((javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0] as Class<VM>)
