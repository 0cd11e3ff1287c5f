package com.ralvelix.smartcard.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import com.clj.fastble.baserx.RxManager
import com.dalralio.common.view.DialogOnClickListener
import com.dalralio.common.view.LoadingDialog
import com.dalralio.common.view.MDAlertDialog
import com.ralvelix.smartcard.R

/**
 * The fragment twin of BaseActivity: inflates getLayoutId(), then runs initView and initData once
 * the view exists (synthetic views are usable there). Subscriptions end when the fragment is
 * destroyed.
 */
abstract class BaseFragment : Fragment() {
    var mRxManager: RxManager = RxManager()
    private var progressDialog: LoadingDialog? = null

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

    fun showProcess(title: String) {
        if (progressDialog == null) progressDialog = LoadingDialog(requireContext())
        progressDialog!!.show(title, false)
    }

    fun hideProcess() {
        progressDialog?.dismiss()
    }

    fun showTipDialog(message: String, positive: () -> Unit = {}) {
        val builder = MDAlertDialog.Builder(requireContext())
        builder.setTitleText(getString(R.string.tip))
        builder.setContentText(message)
        builder.setRightButtonText(getString(R.string.confirm))
        builder.setLeftButtonText(getString(R.string.cancel))
        builder.setOnclickListener(object : DialogOnClickListener {
            override fun doRightButton() {
                positive()
            }
        })
        builder.build().show()
    }

    override fun onDestroy() {
        super.onDestroy()
        mRxManager.clear()
    }
}
