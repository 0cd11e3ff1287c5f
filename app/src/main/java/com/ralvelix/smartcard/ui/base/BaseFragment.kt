package com.ralvelix.smartcard.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.clj.fastble.baserx.RxManager

/**
 * The fragment twin of BaseActivity: inflates getLayoutId(), then runs initView and initData once
 * the view exists (synthetic views are usable there). Subscriptions end when the fragment is
 * destroyed.
 */
abstract class BaseFragment : Fragment() {
    var mRxManager: RxManager = RxManager()

    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initView()
    open fun initData() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initView()
        initData()
    }

    /** The loading and tip dialogs are the hosting BaseActivity's. */
    private val base get() = requireActivity() as BaseActivity

    fun showProcess(title: String) = base.showProcess(title)

    fun hideProcess() = base.hideProcess()

    fun showTipDialog(message: String, positive: () -> Unit = {}) = base.showTipDialog(message, positive)

    override fun onDestroy() {
        super.onDestroy()
        mRxManager.clear()
    }
}
