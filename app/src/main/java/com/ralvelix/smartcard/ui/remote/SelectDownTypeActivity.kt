/*
 * Lets the user pick a download list through three buttons, showing or hiding them by keyStyle and
 * the admin flag. The DOWNLOAD_SUCCESS and SELECT_FILE bus events close the screen, so a list
 * opened from here can end this step. getBrand fetches one fixed brand's models and, on a matching
 * reply code, passes them to the model list.
 */
package com.ralvelix.smartcard.ui.remote

import android.content.Intent
import android.view.View
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.dalralio.common.utils.ISADMIN
import com.dalralio.common.utils.getData
import com.dalralio.common.utils.keyStyle
import com.dalralio.common.utils.startUI
import kotlinx.android.synthetic.main.activity_select_down.*
import rx.functions.Action1

/**
 * 选择下载类型
 */

class SelectDownTypeActivity : BaseActivity() {

    override fun initView() {
        title = getString(R.string.s45)
        youxian.setOnClickListener {
            startUI(this, NormalListActivity::class.java)
        }
        wuxian.setOnClickListener {
            startUI(this, RemoteControlListActivity::class.java)
        }
        other.setOnClickListener {
            startUI(this, OtherListActivity::class.java)
        }

        // Registered in initView, so the listeners exist before any list screen opens; a download
        // success also clears any progress shown by getBrand.
        mRxManager?.on("DOWNLOAD_SUCCESS", Action1<Boolean> {
            hideProcess()
            finish()
        })
        mRxManager?.on("SELECT_FILE", Action1<String> {
            finish()
        })

        // "D" is tested first, so a keyStyle holding both letters, such as "AD", hides wuxian and
        // shows the other two.
        if (keyStyle.contains("D")) {
            wuxian.visibility = View.GONE
            other.visibility = View.VISIBLE
            youxian.visibility = View.VISIBLE
        } else {
            if (keyStyle.contains("A")) {
                other.visibility = View.GONE
                youxian.visibility = View.GONE
                wuxian.visibility = View.VISIBLE
            } else {
                wuxian.visibility = View.VISIBLE
                other.visibility = View.VISIBLE
                youxian.visibility = View.VISIBLE
            }
        }
        // Runs after the keyStyle branches and overrides them for other: a non-admin gets
        // INVISIBLE, which keeps its space, even where keyStyle had set GONE.
        if (getData(this,ISADMIN)=="1"){
            other.visibility = View.VISIBLE
        }else{
            other.visibility = View.INVISIBLE
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_select_down
    }

    fun getBrand(){
        showProcess(R.string.loading)
        val map = HashMap<String, String>()
        map["brandId"] = "1936"
        runRxLambda(
                MyApplication.App().service.getRcCarByBrandId(map),
                {
                    hideProcess()
                    // Only code 501 opens the model list; any other reply just ends the progress.
                    if (it.error_code == 501) {
                        val brand =
                            it.contentData

                        val intent =
                            Intent(
                                this,
                                RemoteControlModelListActivity::class.java
                            )
                        intent.putExtra("model", brand)
                        startActivity(intent)
                    }

                }, {
                hideProcess()
            }

        )
    }

}
