/*
 * Runs the app's main screen: a five-page ViewPager driven by a bottom tab bar, a left drawer
 * holding a UserFragment, and toolbar actions for Bluetooth and scanning. initView wires
 * everything up in one pass. It builds the drawer and pages, subscribes to the "GET_INTEGRAL" and
 * "SELECT_ADMIN" RxManager events that trigger network calls, forwards any "hcsData" extra to
 * homeFragment, and starts the update check and location lookup. Each onStart re-scans USB devices
 * through OtgServer. The drawerOpened flag, kept current by the drawer listener, decides whether
 * back and the home button close the drawer. onDestroy tears down the update subscription,
 * Bluetooth, OTG and location.
 */
package com.ralvelix.smartcard.ui.main.activity

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.view.Menu
import android.view.MenuItem
import android.view.View

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment

import com.clj.fastble.BleManager
import com.clj.fastble.OtgServer
import com.clj.fastble.baserx.RxBus
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HandleBluetoothDateUtils
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.data.AdminUser
import com.ralvelix.smartcard.data.TabEntity
import com.ralvelix.smartcard.network.runRxLambda
import com.ralvelix.smartcard.ui.base.BaseActivity
import com.ralvelix.smartcard.ui.blue.BlueMangerActivity
import com.ralvelix.smartcard.ui.main.fragment.AfterSaleFragment
import com.ralvelix.smartcard.ui.main.fragment.HomeFragment
import com.ralvelix.smartcard.ui.main.fragment.SelectAdminUserDialog
import com.ralvelix.smartcard.ui.main.fragment.ShopFragment
import com.ralvelix.smartcard.ui.main.fragment.UserFragment
import com.ralvelix.smartcard.ui.main.fragment.VideoListFragment
import com.ralvelix.smartcard.ui.scan.ScanTextActivity
import com.ralvelix.smartcard.ui.scan.ScanZxingActivity
import com.ralvelix.smartcard.view.MyDrawerLayout
import com.ralvelix.smartcard.view.UpdateUtils
import com.ralvelix.smartcard.view.bottomtab.TopViewPagerAdapter
import com.dalralio.common.utils.snack
import com.dalralio.common.utils.startUI
import com.dalralio.common.utils.toast

import kotlinx.android.synthetic.main.activity_main.*

import kotlin.properties.Delegates

import rx.Subscription
import rx.functions.Action1

import unnamed.LocationUtils

class MainActivity : BaseActivity() {
    /**
     * Set only by the listener in initDrawerLayout; read by onBackPressed and the toolbar home
     * button.
     */
    private var drawerOpened = false
    var fragmets = ArrayList<Fragment>()

    /**
     * Kept as a field so initView can call sendHscData on the same instance that sits at pager
     * index 0.
     */
    var homeFragment= HomeFragment()

    var location: LocationUtils =  LocationUtils()
    private var updateCheck: Subscription? = null

    // Two back presses within 2 seconds close the activity
    private var backPressedTime by Delegates.observable(0L){ _, oldValue, newValue ->
        if (newValue - oldValue < 2000) {
            // The observer compares each new timestamp with the previous one. For presses at 10000
            // ms and then 11500 ms, the gap of 1500 is below 2000, so Bluetooth disconnects and
            // the activity finishes. The first press after launch compares against 0, so it only
            // shows the prompt.
            BleManager.getInstance().disconnect()
            finish()
        } else {
            // Every press stores its time even when it only shows the prompt, so the next press is
            // measured from this one.
            findViewById<MyDrawerLayout>(R.id.drawerLayout)?.snack(getString(R.string.back_tow))
        }
    }

    fun setSubtitle(subTitle: String) {
        supportActionBar?.subtitle = subTitle
    }
    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to the activity scans the attached USB devices
        // again.
        initOtg()
    }
    override fun initView() {
        title = getString(R.string.app_name)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar?.setNavigationIcon(R.drawable.icon_meun)
        initDrawerLayout()
        initLeftNavigation()
        initFragemet()
        mRxManager.on("GET_INTEGRAL",Action1<String>{
            t ->  getIntegral(t)
        })
        // A value of 0 fetches the saler list and shows the picker dialog; any other value is
        // bound as the admin id.
        mRxManager.on<Int>("SELECT_ADMIN") { if (it == 0) getAdminList() else bindAdmin(it) }
        // If a BLE device is connected, the data goes out at once. Otherwise a tip dialog whose
        // confirm sends it is shown while BlueMangerActivity opens so a connection can be made.
        if(intent.hasExtra("hcsData")){
            val hcsData = intent.getByteArrayExtra("hcsData")
            if (BleManager.getInstance().isConnected(BleManager.getInstance().bleDevice)) {
                homeFragment.sendHscData(hcsData)
            } else {
                showTipDialog(getString(R.string.tip), getString(R.string.has_loading_copy_remote),{
                    homeFragment.sendHscData(hcsData)
                })
                startUI(BlueMangerActivity().javaClass)
            }
        }
        // Kept so onDestroy can unsubscribe the update request.
        updateCheck = UpdateUtils(this).getUpdateMsg()
        /**
         * 获取经纬度
         */
        location.getLocations(applicationContext)
    }
    private fun initOtg() {
        // OtgServer must be initialised before any device is opened in the loop below.
        OtgServer.getInstance().init(this)
        try {
            val mUsbManager = getSystemService(USB_SERVICE) as UsbManager
            if (mUsbManager == null) return
            if (mUsbManager.deviceList != null) {
                for (usbDevice in mUsbManager.deviceList.values) {
                    // Devices without permission get a request that broadcasts
                    // OtgServer.ACTION_USB_PERMISSION; devices already permitted are opened
                    // directly.
                    if (mUsbManager.hasPermission(usbDevice)) {
                        if (OtgServer.getInstance().OpenUsbDevice(usbDevice)) {
                            // After a successful open, an empty BleDevice is set as the current
                            // device, and 200 ms later "BLUE_START_SEND" is posted on RxBus.
                            BleManager.getInstance().bleDevice = BleDevice(null, 0, ByteArray(0), 0)
                            Handler().postDelayed({
                                RxBus.getInstance().post("BLUE_START_SEND", true)
                            }, 200)
                        }
                    } else
                        mUsbManager.requestPermission(usbDevice, PendingIntent.getBroadcast(this, 0, Intent(OtgServer.ACTION_USB_PERMISSION), 0))
                }
            }
        } catch (e: Exception) {
            // Any failure during the scan is shown to the user as the exception text.
            toast(e.toString())
        }
    }
    private fun getAdminList(){
        runRxLambda(MyApplication.App().service.getAllSaler(),{
            // The picker only appears when error_code is 501 and the returned list is non-empty;
            // any other response, and any failure, is ignored.
            if(it.error_code!=null&& it.error_code==501){

                val dialog = SelectAdminUserDialog()
                val bundle = Bundle()
                bundle.putInt("type", 1)
                val list = it.contentData as ArrayList<AdminUser>
                if(list.size > 0){
                    bundle.putParcelableArrayList("list", list)
                    dialog.arguments = bundle
                    dialog.show(supportFragmentManager,"SelectChipDialogFragment")
                }
            }
        },{
        })
    }
    private fun bindAdmin(saler_id : Int){
        // The progress dialog is hidden in both the success and the failure callback, so it never
        // stays up after the request ends.
        showProcess(R.string.loading)
        val map = HashMap<String,String>()
        map["admin_id"]= saler_id.toString()
        runRxLambda(MyApplication.App().service.bindSaler(map),{
            hideProcess()
            // The server's error_msg is shown even on success, as the result message.
            toast(it.error_msg as String)
        },{
            hideProcess()
        })
    }
    override fun onResume() {
        super.onResume()
    }
    private fun initFragemet() {
        fragmets.add(homeFragment)
        fragmets.add(VideoListFragment())
        fragmets.add(ShopFragment())
        fragmets.add(AfterSaleFragment())
        fragmets.add(UserFragment())
        // The tab titles and icons below must follow the same order as fragmets, because a tab
        // position is used directly as the pager index.
        id_viewPager.adapter = TopViewPagerAdapter(supportFragmentManager,this,fragmets)
        // With five pages, a limit of 4 keeps every page alive while another is shown.
        id_viewPager.offscreenPageLimit = 4
        val mTitle = ArrayList<String>()
        mTitle.add(getString(R.string.home))
        mTitle.add(getString(R.string.view_course))
        mTitle.add("商城")
        mTitle.add("专属售后")
        mTitle.add(getString(R.string.person))
        val mIconSelectIds  = ArrayList<IntArray>()
        mIconSelectIds.add(intArrayOf(R.drawable.tab_home,R.drawable.tab_home_select))
        mIconSelectIds.add(intArrayOf(R.drawable.tab_video,R.drawable.tab_video_select))
        mIconSelectIds.add(intArrayOf(R.drawable.tab_shop,R.drawable.tab_shop_select))
        mIconSelectIds.add(intArrayOf(R.drawable.icon_after,R.drawable.icon_after_on))
        mIconSelectIds.add(intArrayOf(R.drawable.tab_me,R.drawable.tab_me_select))
        val mTabEntities = ArrayList<CustomTabEntity>()
        for (i in mTitle.indices) {
            // TabEntity receives the selected icon (index 1) before the unselected one (index 0).
            mTabEntities.add(TabEntity(mTitle[i],mIconSelectIds[i][1],mIconSelectIds[i][0]))
        }
        tab_layout.setTabData(mTabEntities)
        tab_layout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                  id_viewPager.currentItem = position
            }
            override fun onTabReselect(position: Int) {

            }
        })
    }
    /**
     * Confirming posts "STOP_WRITE" so running writes stop, then finishes. Declining shows the
     * progress dialog again.
     */
    override fun progressDialogCancle() {
        buildDialog(getString(R.string.are_you_quit),{
            RxBus.getInstance().post("STOP_WRITE", true)
            finish()
        },{
            progressDialog!!.show()
        }).setCanceledOnTouchOutside(false).build().show()
    }

    /**
     * An open drawer takes the back press. Otherwise the timestamp assignment triggers the
     * double-press check.
     */
    override fun onBackPressed() {
        if(drawerOpened){
            findViewById<MyDrawerLayout>(R.id.drawerLayout).closeDrawers();
        }else{
            backPressedTime = System.currentTimeMillis()
        }
    }
    private fun initDrawerLayout() {
        findViewById<MyDrawerLayout>(R.id.drawerLayout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerClosed(drawerView: View) {
                drawerOpened = false
            }

            override fun onDrawerOpened(drawerView: View) {
                drawerOpened = true
            }
        })
    }
    private fun initLeftNavigation() {
        // The drawer gets its own UserFragment instance, separate from the one at pager index 4.
        supportFragmentManager.beginTransaction().add(R.id.fg_container, UserFragment()).commit()
    }
    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }
    override fun showToolbar(): Boolean {
        return true
    }
    override fun onDestroy() {
        super.onDestroy()
        // Unsubscribing first stops the update result from arriving at a destroyed activity.
        updateCheck?.unsubscribe()
        /**
         * 删除所有蓝牙链接
         */
        BleManager.getInstance().disconnectAllDevice()
        BleManager.getInstance().destroy()
        // After the Bluetooth teardown, devid is reset to this fixed string.
        HandleBluetoothDateUtils.devid = "0000000000000000"

        /**
         * 删除OTG连接
         */
        OtgServer.getInstance().unregisterReceiver()
        /**
         * 销毁
         */
        location.onDestroy()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The home button toggles the drawer based on the tracked drawerOpened flag.
                if (drawerOpened) {
                    findViewById<MyDrawerLayout>(R.id.drawerLayout).closeDrawers()
                } else {
                    findViewById<MyDrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START);
                }
            }
            R.id.blue -> {
                // The Bluetooth manager is blocked while OTG is running, and a notice is shown
                // instead.
                if(OtgServer.getInstance().isRunning) {
                    toast(getString(R.string.otg2))
                }else {
                    startUI(BlueMangerActivity().javaClass)
                }
            }
            R.id.ic_scan ->{
                startUI(ScanZxingActivity().javaClass)
            }
            R.id.tv_scan_input->{
                var intent = Intent(this, ScanTextActivity::class.java)
                // Opens ScanTextActivity with IS_SCAN set to 1.
                intent.putExtra("IS_SCAN",1)
                startActivity(intent)
            }
        }
        return true;
    }
    /**
     * Called for each "GET_INTEGRAL" event. It posts the text as "txt", then toasts the server's
     * error_msg on success or a network-error message on failure.
     */
    fun getIntegral(str : String){
        showProcess(R.string.loading)
        val map = HashMap<String,String>()
        map.put("txt",str)
        runRxLambda(MyApplication.App().service.scanGetIntegral(map),{
            hideProcess()
            toast(it.error_msg as String)
        },{
            hideProcess()
            toast(getString(R.string.Network_exception_check_after_network_retry))
        })
    }
}
