/*
 * Starts a periodic AMap location client and passes each non-null fix's latitude and longitude to
 * the setLat and setLot extensions on the stored context. getLocations must run first, because the
 * listener and onDestroy both use the lateinit fields it assigns. Any exception thrown during
 * setup is printed and swallowed.
 */
package unnamed

import android.content.Context
import android.util.Log
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.dalralio.common.utils.setLat
import com.dalralio.common.utils.setLot

class LocationUtils {
   lateinit var mLocationClient:AMapLocationClient
   lateinit var context: Context
     val mAMapLocationListener = object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {

            if (location != null) {
                context.setLat(location!!.latitude)
                context.setLot(location!!.longitude)
                Log.e("地址", location!!.latitude.toString()+"   "+location!!.longitude)
            }
        }
    }

    fun getLocations(context: Context) {
        this.context=context
        try {
            // The privacy-shown and privacy-agreed flags are set before the client is created.
            AMapLocationClient.updatePrivacyShow(context, true, true)
            AMapLocationClient.updatePrivacyAgree(context, true)
             mLocationClient = AMapLocationClient(context)
            mLocationClient.setLocationListener(mAMapLocationListener)
            val option = AMapLocationClientOption()
            option.locationPurpose = AMapLocationClientOption.AMapLocationPurpose.SignIn
            // 20*1000 gives 20000 ms, so updates are requested about every 20 seconds.
            option.interval = (20*1000).toLong()
            mLocationClient.setLocationOption(option)
            mLocationClient.startLocation()
        } catch (e: Exception ) {
            e.printStackTrace()
        }
    }

    fun onDestroy(){
        try {
mLocationClient.onDestroy()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }
}
