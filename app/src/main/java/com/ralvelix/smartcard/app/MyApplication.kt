/*
 * Sets up process-wide services when the app starts: a Retrofit API service over OkHttp, a
 * greenDAO session on the local database, and the OCR SDK's access token. onCreate stores the
 * instance for the companion accessor, then builds the API service, then opens the database. Both
 * results live in lateinit fields, so reading service or mDaoSession before onCreate finishes
 * throws.
 */
package com.ralvelix.smartcard.app

import android.util.Log
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.ralvelix.smartcard.dao.DaoMaster
import com.ralvelix.smartcard.dao.DaoSession
import com.ralvelix.smartcard.network.LogInterceptor
import com.dalralio.common.base.BaseApplication
import com.dalralio.common.utils.e
import com.dalralio.common.utils.getIP
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.greenrobot.greendao.database.Database
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

class MyApplication : BaseApplication() {

    /**
     * DevOpenHelper creates smart.db on first use; on a schema version upgrade it drops and
     * recreates all tables, losing stored rows.
     */
    fun initGreenDao() {
        //创建数据库
        val devOpenHelper = DaoMaster.DevOpenHelper(this, DB_NAME, null)
        //获取可写数据库
        val db: Database = devOpenHelper.writableDb
        //获取数据库对象
        val daoMaster = DaoMaster(db)
        //获取Dao对象管理者
        mDaoSession = daoMaster.newSession()
    }

    /**
     * GreenDao的会话
     */
    public lateinit var mDaoSession: DaoSession

    private lateinit var retrofitService: RetrofitService
    /**
     * Read-only view of the Retrofit service; fails until retService has run.
     */
    val service: RetrofitService get() = retrofitService

    val DB_NAME = "smart.db"//数据库的名称

    companion object {
        /**
         * Assigned in onCreate, so calling App() earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: MyApplication
        public fun App(): MyApplication {
            return instance
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        CrashHandler.getInstance().init(applicationContext)
        retService()
        initGreenDao()
        // 百度AI初始化
        OCR.getInstance(this).initAccessTokenWithAkSk(object : OnResultListener<AccessToken?> {
            // result is nullable; Kotlin's toString on null yields "null" instead of throwing.
            override fun onResult(result: AccessToken?) {
                e(this@MyApplication, result.toString())

            }

            override fun onError(error: OCRError?) {
                e(this@MyApplication, error.toString())
            }
        }, this, "YOUR_OCR_API_KEY", "YOUR_OCR_SECRET_KEY");
    }

    fun retService() {
        val logging = HttpLoggingInterceptor(HttpLoggingInterceptor.Logger { message ->
            Log.i("retrofit", message)
        })
        logging.level = HttpLoggingInterceptor.Level.BODY
        // LogInterceptor runs as an application interceptor, before the network-level logger sees
        // the request that actually goes on the wire.
        val build = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(LogInterceptor(this))
            .addNetworkInterceptor(logging)
            .build()
        // The base URL comes from getIP(), read once here, so a later change needs retService
        // called again.
        retrofitService = Retrofit.Builder()
            .client(build)
            .baseUrl(getIP())
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
            .build()
            .create(RetrofitService::class.java)

    }

}
