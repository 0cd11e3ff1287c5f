/*
 * Serves as the base for the app's screens. onCreate puts each subclass layout inside a shared
 * layout with a toolbar, registers the activity with AppManager, and then calls initView and
 * initData in that order. attachBaseContext applies the language saved under LANG before any
 * resources load. The class also offers a loading dialog and confirm/cancel dialogs, and onDestroy
 * clears the RxManager and hands the activity to AppManager.finishActivity.
 */
package com.ralvelix.smartcard.ui.base

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.clj.fastble.baserx.RxManager
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.AppManager
import com.ralvelix.smartcard.view.MyContextWrapper
import com.dalralio.common.utils.LANG
import com.dalralio.common.utils.getData
import com.dalralio.common.view.DialogOnClickListener
import com.dalralio.common.view.LoadingDialog
import com.dalralio.common.view.MDAlertDialog

abstract class BaseActivity : AppCompatActivity() {

    /**
     * Created in onCreate. showProcess and hideProcess use it with !!, so they must not run before
     * onCreate.
     */
    var progressDialog: LoadingDialog? = null
    /**
     * Replaced with a fresh instance in onCreate and cleared in onDestroy.
     */
    var mRxManager: RxManager = RxManager()

    private var isConfigChange = false
    var toolbar: Toolbar? = null

    /**
     * This layout resource is inflated into baseLayout, below the toolbar.
     */
    @LayoutRes
    abstract fun getLayoutId(): Int

    abstract fun initView()
    /**
     * Runs after initView, so views looked up there are ready to use.
     */
    open fun initData() {}

    //点击返回键取消进度条回传
    open fun progressDialogCancle() {}

    /**
     * Returning false only hides the toolbar; it is still set as the support action bar.
     */
    open fun showToolbar():Boolean{
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = LoadingDialog(this)
        isConfigChange = false
        mRxManager = RxManager()
        AppManager.get().addActivity(this)
        setContentView(R.layout.activity_base)
        val layout: LinearLayout = findViewById(R.id.baseLayout)
        // Inflated with a null parent, so the root's own layout params are dropped and addView
        // gives it the container's defaults.
        val root = LayoutInflater.from(this).inflate(getLayoutId(), null)
        layout.addView(root)

        toolbar = findViewById(R.id.baseToolbar)
        toolbar?.setNavigationIcon(R.drawable.ic_arrow)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
        // From here on, supportActionBar refers to this toolbar, which setTitle, hideBackIcon and
        // showBackIcon act on.
        setSupportActionBar(toolbar)

        if(!showToolbar()){
            toolbar?.visibility=View.GONE
        }else toolbar?.visibility=View.VISIBLE

        // The up arrow is shown by default; hideBackIcon can turn it off afterwards.
        showBackIcon()
        initView()
        initData()
    }
     /**
      * Titles go to the toolbar action bar; when there is no action bar, the call does nothing.
      */
     override fun setTitle(title:CharSequence?){
        supportActionBar?.setTitle(title)
    }
     fun hideBackIcon(){
        if(supportActionBar!=null) {
            supportActionBar?.setHomeButtonEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
    }
    fun showProcess(title: Int) {
        showProcess(getString(title))
    }

    fun showProcess(title: String) {
        // Cancelling the dialog calls progressDialogCancle, so a subclass can react by overriding
        // it.
        progressDialog!!.setOnCancelListener {
            progressDialogCancle()
        }
        progressDialog!!.show(title, false)
    }

    fun hideProcess() {
        progressDialog!!.dismiss()
    }

    private fun showBackIcon() {
        if (supportActionBar != null) {
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }

    // 提示Dialog
    fun showTipDialog(
        title:String,
        message: String, positive: () -> Unit = {},
        negative: () -> Unit = {}
    ) {
        // The right button is confirm and runs positive, and the left button is cancel and runs
        // negative. Both default to doing nothing.
        val builder = MDAlertDialog.Builder(this)
        builder.setTitleText(title)
        builder.setContentText(message)
        builder.setRightButtonText(getString(R.string.confirm))
        builder.setLeftButtonText(getString(R.string.cancel))
        builder.setOnclickListener(object : DialogOnClickListener {
                override fun doRightButton() {
                    positive()
                }
                override fun doLeftButton() {
                    negative()
                }
            })
        builder.build().show()
    }
    /**
     * Shows the same dialog, titled with R.string.tip.
     */
    fun showTipDialog(
         message: String, positive: () -> Unit = {},
        negative: () -> Unit = {}
    ) {
        showTipDialog(getString(R.string.tip),message,positive,negative)

    }
    fun buildDialog(
        message: String, positive: () -> Unit = {},
        negative: () -> Unit = {}
    ): MDAlertDialog.Builder {
        val builder = MDAlertDialog.Builder(this)
        builder.setTitleText(getString(R.string.tip))
        builder.setContentText(message)
        builder.setRightButtonText(getString(R.string.confirm))
        builder.setLeftButtonText(getString(R.string.cancel))
        builder.setOnclickListener(object : DialogOnClickListener {
                override fun doRightButton() {
                    positive()
                }
                override fun doLeftButton() {
                    negative()
                }
            })
        // Returned unbuilt so the caller can change it before calling build().show().
        return builder

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            // The toolbar back arrow finishes the activity.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Must be called before super.onCreate, because a window feature cannot be requested after
     * setContentView has added content.
     */
    fun setNoTitle() {
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Set here and reset to false in onCreate.
        isConfigChange = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the RxManager created in onCreate, then hands this activity to
        // AppManager.finishActivity.
        mRxManager.clear()
        AppManager.get().finishActivity(this)
    }

    override fun attachBaseContext(newBase: Context?) {
        // The stored language, or "zh" if unset, is applied to the context before super attaches
        // it, so resources load in that language.
        val newContext = MyContextWrapper.wrap(newBase, getData(LANG, "zh"))
        super.attachBaseContext(newContext)
    }

}
