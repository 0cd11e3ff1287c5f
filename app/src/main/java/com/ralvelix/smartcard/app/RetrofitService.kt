/*
 * Declares the HTTP API that MyApplication.retService turns into a working client through
 * Retrofit, using Gson for JSON and the RxJava adapter for return types. Each method maps one
 * server path to a Kotlin call: parameters become a JSON body (usually a HashMap<String, String>),
 * multipart parts or query strings, and the reply is decoded into ReturnData wrapping a typed
 * payload. Calls return cold rx Observables, so a request is sent only when something subscribes,
 * and each new subscription sends it again. Many operations exist three times with the same
 * signature under the V3 or Ble, NormalBle and OtherBle prefixes, one for each device family.
 */
package com.ralvelix.smartcard.app

import com.ralvelix.smartcard.data.AdminUser
import com.ralvelix.smartcard.data.BydRemoteBean
import com.ralvelix.smartcard.data.BydSearchEntity
import com.ralvelix.smartcard.data.ChipCopyData
import com.ralvelix.smartcard.data.ContentData
import com.ralvelix.smartcard.data.CountryEntity
import com.ralvelix.smartcard.data.NameAuthenticationEntity
import com.ralvelix.smartcard.data.ReturnData
import com.ralvelix.smartcard.data.VersionEntity
import com.ralvelix.smartcard.data.VinReturnData
import com.ralvelix.smartcard.data.WelcomeData
import com.ralvelix.smartcard.ui.course.entity.CourseNew
import com.ralvelix.smartcard.ui.main.entity.Address
import com.ralvelix.smartcard.ui.main.entity.AfterSaleEntity
import com.ralvelix.smartcard.ui.main.entity.JMDLogisticsEntity
import com.ralvelix.smartcard.ui.main.entity.JMDUserAddressEntity
import com.ralvelix.smartcard.ui.main.entity.LayuiPageE
import com.ralvelix.smartcard.ui.main.entity.ShopTypeEntity
import com.ralvelix.smartcard.ui.remote.entity.CarBrandEntity
import com.ralvelix.smartcard.ui.remote.entity.RcModelIdMapDataid
import com.ralvelix.smartcard.ui.remote.entity.RemoteControlEntity
import com.ralvelix.smartcard.ui.remote.entity.RemoteFileEntity
import com.ralvelix.smartcard.ui.remote.entity.ResultEntity
import com.ralvelix.smartcard.ui.remote.entity.TestEntity
import java.util.ArrayList
import java.util.HashMap
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query
import rx.Observable

interface RetrofitService {
    /**
     * This submit call and ChipDecode_BYD_Result go to separate paths. This one yields a single
     * String, while the result call yields a list of BydSearchEntity.
     */
    @POST("V2/ChipDecode_BYD")
    fun ChipDecode_BYD(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     * Sends the same kind of JSON map body as the ChipDecode_BYD submit call, but on its own path,
     * and reads the reply as a list. For the MutableList type, Gson builds an ArrayList of
     * BydSearchEntity and fills each element from one JSON object in the response's data array.
     */
    @POST("V2/ChipDecode_BYD_Result")
    fun ChipDecode_BYD_Result(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<BydSearchEntity>>>

    /**
     * 用户提交备注及图片

     */
    @Multipart
    @POST("V3/bleCardRemars")
    fun bleCardRemars(
        @PartMap params: HashMap<String, RequestBody>, @Part
        files: ArrayList<MultipartBody.Part>
    ): Observable<ReturnData<String>>

    /**
     * 用户提交备注文件

     */
    @Multipart
    @POST("V3/bleCardRemarkFiles")
    fun bleCardRemarkFiles(
        @PartMap files: HashMap<String, RequestBody>, @Part
        file: MultipartBody.Part
    ): Observable<ReturnData<String>>

    /**
     * 其他蓝牙用户提交备注及图片

     */
    @Multipart
    @POST("OtherBle/bleCardRemars")
    fun OtherBleCardRemars(
        @PartMap params: HashMap<String, RequestBody>, @Part
        files: ArrayList<MultipartBody.Part>
    ): Observable<ReturnData<String>>

    /**
     * 普清蓝牙用户提交备注及图片

     */
    @Multipart
    @POST("NormalBle/bleCardRemars")
    fun norBleCardRemars(
        @PartMap params: HashMap<String, RequestBody>, @Part
        files: ArrayList<MultipartBody.Part>
    ): Observable<ReturnData<String>>

    /**
     * 批量上传图片
     */
    @Multipart
    @POST("V3/bleUserFeedAdvise")
    fun bleUserFeedAdvise(
        @PartMap params: HashMap<String, RequestBody>, @Part
        files: ArrayList<MultipartBody.Part>
    ): Observable<ReturnData<String>>

    /**
     * 启动页广告
     */
    @POST("V1/StartupLogo")
    fun StartupLogo(@Query("type") type: Int, @Body map: HashMap<String, String>): Observable<ReturnData<WelcomeData>>


    /**
     * 上传注册图片
     */
    @Multipart
    @POST("USER/APPupRegistrationJpg")
    fun APPupRegistrationJpg(
        @Part driveImg: MultipartBody.Part?
    ): Observable<ReturnData<String>>


    /**
     * 上传参数
     */
    @POST("USER/confirmRegisterInfo")
    fun confirmRegisterInfo(
        @Body resultEntity: NameAuthenticationEntity
    ): Observable<ReturnData<Any>>


    /**
     * 查询用户审核状态
     */
    @POST("USER/getRegistrationStatus")
    fun getRegistrationStatus(
        @Body map: HashMap<String, String>
    ): Observable<ReturnData<Any>>

///// 獲取區域

    @POST("PC/getAreaCode")
    fun getAreaCode(): Observable<ReturnData<MutableList<CountryEntity>>>


    /**
     * 蓝牙设备应用列表
     */
    @POST("V1/getBlueAppAdmin")
    fun getBlueAppAdmin(): Observable<ReturnData<VersionEntity>>


    /**
     * 通过品牌ID获取车辆
     */
    @POST("V3/getRcCarByBrandId")
    fun getRcCarByBrandId(@Body map: HashMap<String, String>): Observable<ReturnData<CarBrandEntity>>


    /**
     * 添加蓝牙测试备注
     */
    @POST("V3/addRcBlueTestRemarks")
    fun addRcBlueTestRemarks(@Body map: HashMap<String, String>): Observable<ReturnData<String>>


    /**
     * 蓝牙搜索车型列表
     */
    @POST("V3/RcBlueCarModelList")
    fun RcBlueCarModelList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>


    /**
     * 蓝牙搜索其他蓝牙的车型列表
     */
    @POST("V3/RcOtherCarModelList")
    fun RcOtherCarModelList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>


    /**
     * 蓝牙设备蓝牙搜索品牌列表
     */
    @POST("V3/RcBlueCarBrandList")
    fun RcBlueCarBrandList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>


    /**
     * 蓝牙设备蓝牙搜索其他蓝牙的品牌列表
     */
    @POST("V3/RcOtherBlueCarBrandList")
    fun RcOtherCarBrandList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>


    /**
     * 蓝牙设备蓝牙搜索普清蓝牙的品牌列表
     */
    @POST("V3/RcNormalBlueCarBrandList")
    fun RcNormalCarBrandList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>

    /**
     * 蓝牙设备蓝牙搜索普清蓝牙的车型列表
     */
    @POST("V3/RcNormalCarModelList")
    fun RcNormalCarModelList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>

    /**
     * 蓝牙设备蓝牙搜索型号列表
     */
    @POST("V3/getRcBlueDataListByCarId")
    fun getRcBlueDataListByCarId(@Body map: HashMap<String, Any>): Observable<ReturnData<ContentData<List<RemoteControlEntity>>>>

    /**
     * 蓝牙设备蓝牙搜索获取车Key系列
     */
    @POST("V3/getRcBlueDataIdMapModeId")
    fun getRcBlueDataIdMapModeId(@Body map: HashMap<String, String>): Observable<ReturnData<List<RcModelIdMapDataid>>>


    /**
     * 蓝牙设备蓝牙搜索普清蓝牙的型号列表
     */
    @POST("NormalBle/getRcBlueDataListByCarId")
    fun getRcNorBlueDataListByCarId(@Body map: HashMap<String, Any>): Observable<ReturnData<ContentData<List<RemoteControlEntity>>>>

    /**
     * 蓝牙设备蓝牙搜索其他蓝牙的型号列表
     */
    @POST("OtherBle/getRcBlueDataListByCarId")
    fun getRcOtherBleBlueDataListByCarId(@Body map: HashMap<String, Any>): Observable<ReturnData<ContentData<List<RemoteControlEntity>>>>

    /**
     * 蓝牙设备蓝牙搜索车辆列表
     */
    @POST("V3/RcBlueCarList")
    fun RcBlueCarList(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<CarBrandEntity>>>


    /**
     * 蓝牙设备蓝牙数据库更新
     */
    @GET("Ble/RcBlueUpdate")
    fun RcBlueUpdate(@Query("time") time: Long, @Query("lang") lang: String, @Query("isWeekly") isWeekly: Int): Observable<ReturnData<MutableList<RemoteControlEntity>>>

    /**
     * 其他蓝牙蓝牙数据库更新
     */
    @GET("OtherBle/RcBlueUpdate")
    fun RcOtherBleBlueUpdate(@Query("time") time: Long, @Query("lang") lang: String, @Query("isWeekly") isWeekly: Int): Observable<ReturnData<MutableList<RemoteControlEntity>>>

    /**
     * 普清蓝牙数据库更新
     */
    @GET("NormalBle/RcBlueUpdate")
    fun RcNorbleBlueUpdate(@Query("time") time: Long, @Query("lang") lang: String, @Query("isWeekly") isWeekly: Int): Observable<ReturnData<MutableList<RemoteControlEntity>>>


    /**
     *  蓝牙设备蓝牙文件下载
     */
    @POST("V3/getRcBlueFileById")
    fun getRcBlueFileById(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>


    /**
     *  蓝牙设备蓝牙搜索品牌列表V3
     */
    @POST("V3/RcCarBrandList")
    fun RcCarBrandList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>

    /**
     *  蓝牙设备蓝牙搜索型号列表V3
     */
    @POST("V3/RcCarModelList")
    fun RcCarModelList(@Body map: HashMap<String, String>): Observable<ReturnData<ContentData<List<CarBrandEntity>>>>


    /**
     *  蓝牙设备蓝牙通过车型获取数据列表
     */
    @POST("V3/getRcBlueDataByCarId")
    fun getRcBlueDataByCarId(@Body map: HashMap<String, String>): Observable<ReturnData<List<RemoteControlEntity>>>

    /**
     *  蓝牙设备通过遥控ID获取数据
     */
    @POST("V3/getRcBlueDataByRemoteId")
    fun getRcBlueDataByRemoteId(@Body map: HashMap<String, String>): Observable<ReturnData<RemoteControlEntity>>

    /**
     *  蓝牙设备获取是否启用三个开锁离开启动按键
     */
    @POST("Ble/isThreeKey")
    fun isThreeKey(@Body map: HashMap<String, String>): Observable<ReturnData<Boolean>>


    /**
     *  蓝牙设备通过自定义数据获取蓝牙通用搜索结果
     */
    @POST("Ble/searchBleRcforKeyWord")
    fun searchBleRcforKeyWord(@Body map: HashMap<String, String>): Observable<ReturnData<VinReturnData>>

    /**
     *  其他蓝牙设备通过自定义数据获取蓝牙通用搜索结果
     */
    @POST("OtherBle/searchBleRcforKeyWord")
    fun searchOtherBleRcforKeyWord(@Body map: HashMap<String, String>): Observable<ReturnData<VinReturnData>>


    /**
     *  普清设备通过自定义数据获取蓝牙通用搜索结果
     */
    @POST("NormalBle/searchBleRcforKeyWord")
    fun searchNorBleRcforKeyWord(@Body map: HashMap<String, String>): Observable<ReturnData<VinReturnData>>

    /**
     *  蓝牙设备通过VIN码获取蓝牙通用搜索结果
     */
    @POST("Ble/searchBleRcforVIN")
    fun searchBleRcforVIN(@Query("VIN") vin: String, @Body map: HashMap<String, String>): Observable<ReturnData<VinReturnData>>


    /**
     *  蓝牙设备获取视频教程数据
     */
    @POST("/Ble/Specifications")
    fun Specifications(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<CourseNew>>>


    /**
     *  蓝牙设备获取最近的反馈
     */
    @GET("Ble/getRcLastfeedback")
    fun getRcLastfeedback(@Query("rid") rid: String): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  普清蓝牙设备获取最近的反馈
     */
    @GET("NormalBle/getRcLastfeedback")
    fun getRcNorLastfeedback(@Query("rid") rid: String): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  其他蓝牙设备获取最近的反馈
     */
    @GET("OtherBle/getRcLastfeedback")
    fun getRcOtherBleLastfeedback(@Query("rid") rid: String): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  蓝牙设备获取测试通过的备注
     */
    @GET("V3/getRcBlueTestRemarks")
    fun getRcBlueTestRemarks(
        @Query("remoteId") remoteId: String,
        @Query("mfrom") mfrom: Int
    ): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  普清蓝牙设备获取测试通过的备注
     */
    @GET("NormalBle/getRcBlueTestRemarks")
    fun getRcNorBlueTestRemarks(
        @Query("remoteId") remoteId: String,
        @Query("mfrom") mfrom: Int
    ): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  非本品牌的其他蓝牙设备获取测试通过的备注
     */
    @GET("OtherBle/getRcBlueTestRemarks")
    fun getRcOtherBleBlueTestRemarks(
        @Query("remoteId") remoteId: String,
        @Query("mfrom") mfrom: Int
    ): Observable<ReturnData<MutableList<TestEntity>>>

    /**
     *  蓝牙设备获取解码目录
     */
    @POST("V3/getRcBlueFileByIdWithLoc_v2")
    fun getRcBlueFileByIdWithLoc(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>

    /**
     *  蓝牙普清设备获取解码目录
     */
    @POST("NormalBle/getRcBlueFileByIdWithLoc_v2")
    fun getRcNorBlueFileByIdWithLoc(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>

    /**
     *  其他蓝牙设备获取解码目录
     */
    @POST("OtherBle/getRcBlueFileByIdWithLoc_v2")
    fun getRcOtherBleBlueFileByIdWithLoc(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>


    /**
     *  蓝牙设备获取解码目录
     */
    @POST("V3/getRcBlueFileByIdWithLoc_v3")
    fun getRcBlueFileByIdWithLoc3(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>

    /**
     *  蓝牙设备获取解码目录
     */
    @POST("NormalBle/getRcBlueFileByIdWithLoc_v3")
    fun getRcNorBlueFileByIdWithLoc3(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>

    /**
     *  蓝牙设备获取解码目录
     */
    @POST("OtherBle/getRcBlueFileByIdWithLoc_v3")
    fun getRcOtherBleBlueFileByIdWithLoc3(@Body map: HashMap<String, String>): Observable<ReturnData<Array<RemoteFileEntity>>>


    /**
     *  蓝牙设备获取解码文件相同的列表
     */
    @GET("Ble/getBlueRemoteFileEqualsList")
    fun getBlueRemoteFileEqualsList(@Query("fileUuid") fileUuid: String): Observable<ReturnData<Array<RemoteControlEntity>>>

    /**
     *  普清蓝牙设备获取解码文件相同的列表
     */
    @GET("NormalBle/getBlueRemoteFileEqualsList")
    fun getNorBlueRemoteFileEqualsList(@Query("fileUuid") fileUuid: String): Observable<ReturnData<Array<RemoteControlEntity>>>

    /**
     *  非本品牌的其他蓝牙设备获取解码文件相同的列表
     */
    @GET("OtherBle/getBlueRemoteFileEqualsList")
    fun getOtherBleBlueRemoteFileEqualsList(@Query("fileUuid") fileUuid: String): Observable<ReturnData<Array<RemoteControlEntity>>>

    /**
     *  蓝牙设备获取图片
     */
    @POST("Ble/getBleImage")
    fun getBleImage(@Body map: HashMap<String, String>): Observable<ReturnData<String>>


    /**
     *  蓝牙设备获取特殊数据
     */
    @POST("V3/getSpecialRcBlueData")


    fun getSpecialRcBlueData(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<RemoteControlEntity>>>

    /**
     * 蓝牙设备获取解码时的特殊备注
     */
    @POST("V3/getSpecialRcBlueDataByRemoteId")
    fun getSpecialRcBlueDataByRemoteId(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     *  蓝牙设备解码步骤统计
     */
    @POST("V3/rcBlueStatistics")
    fun rcBlueStatistics(@Body resultEntity: ResultEntity): Observable<ReturnData<String>>

    /**
     *  其他蓝牙设备解码步骤统计
     */
    @POST("OtherBle/rcBlueStatistics")
    fun rcOtherBleBlueStatistics(@Body resultEntity: ResultEntity): Observable<ReturnData<String>>

    /**
     * 普清设备解码步骤统计
     */
    @POST("NormalBle/rcBlueStatistics")
    fun rcNormalBleBlueStatistics(@Body resultEntity: ResultEntity): Observable<ReturnData<String>>

    /**
     *  蓝牙设备计算rc码值
     */
    @POST("Ble/calcData")
    fun calcData(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     *  蓝牙设备BYD车型列表
     */
    @POST("Ble/getBydTypeList")
    fun getBydTypeList(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<BydRemoteBean>>>
    /**
     *  蓝牙设备个人对应的搜索列表
     */
    @POST("Ble/getBydRcList")
    fun getBydRcList(@Query("uid") uid: String, @Body map: HashMap<String, String>): Observable<ReturnData<MutableList<RemoteControlEntity>>>

    /**
     *  上传位置信息
     */
    @POST("V3/updateLocation")
    fun updateLocation(@Body address: Address): Observable<ReturnData<String>>


    /**
     *  蓝牙设备获取密钥页面
     */

    @POST("Ble/getKeyPage")
    fun getKeyPage(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     *  蓝牙设备注册接口信息
     */

    @POST("V1/RegisterTest")
    fun RegisterTest(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     * A POST with no parameters. Retrofit sends it with an empty request body, so the server
     * receives no JSON at all rather than an empty object.
     */
    @POST("Ble/getAfterTip")
    fun getAfterTip(): Observable<ReturnData<String>>

    /**
     * The response data is typed Any, so Gson decodes it into generic types: a JSON object becomes
     * a LinkedTreeMap and every number becomes a Double. For example, "uid":12 arrives as 12.0,
     * and callers must convert it before use.
     */
    @POST("V1/Register")
    fun Register(@Body map: HashMap<String, String>): Observable<ReturnData<Any>>

    /**
     * Same as Register: credentials go in the JSON body, and data comes back as generic Gson
     * types. This means a numeric field must be read as a Double and converted.
     */
    @POST("V1/Login")
    fun login(@Body map: HashMap<String, String>): Observable<ReturnData<Any>>

    /**
     * Shares the ReturnData<Any> shape of Register and login, so callers handle the three
     * responses the same way.
     */
    @POST("V1/Resetpwd")
    fun Resetpwd(@Body map: HashMap<String, String>): Observable<ReturnData<Any>>


    /**
     *  蓝牙设备车型缓存到本地的列表
     */
    @POST("Ble/getRcBlueCopyFile")
    fun getRcBlueCopyFile(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<RemoteFileEntity>>>

    /**
     *  拷贝芯片类型列表
     */
    @POST("Ble/RcCopyChipTypeList")
    fun RcCopyChipTypeList(@Body map: HashMap<String, String>): Observable<ReturnData<ArrayList<ChipCopyData>>>

    /**
     *  获取我绑定的经销商
     */
    @POST("Ble/getMySaler")
    fun getMySaler(): Observable<ReturnData<AdminUser>>

    /**
     *  获取所有经销商
     */
    @POST("Ble/getAllSaler")
    fun getAllSaler(): Observable<ReturnData<ArrayList<AdminUser>>>

    /**
     *  获取售后的信息列表
     */
    @POST("Ble/saleList")
    fun saleList(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<AfterSaleEntity>>>


    /**
     *  获取二级后市商的信息列表
     */
    @POST(" Ble/CustomerList")
    fun CustomerList(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<AfterSaleEntity>>>


    /**
     *  更改或者确认保存后市的 id
     */
    @POST("Ble/bindSaler")
    fun bindSaler(@Body map: HashMap<String, String>): Observable<ReturnData<String>>


    /**
     * 更改我记录的售后对象
     */
    @POST("Ble/changeBindSaler")
    fun changeBindSaler(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     * 魔法商城商品列表
     */
    @POST("MagicMall/IntegralMallGoods")
    fun IntegralMallGoods(@Body map: HashMap<String, String>): Observable<ReturnData<ArrayList<ShopTypeEntity>>>


    /**
     * 魔法商城
     * 添加積分
     */
    @POST("MagicMall/mgIntegral")
    fun mgIntegral(@Body map: HashMap<String, String>): Observable<ReturnData<String>>


    /**
     * 扫描店铺之后增加登录积分
     */
    @POST("Ble/scanGetIntegral")
    fun scanGetIntegral(@Body map: HashMap<String, String>): Observable<ReturnData<String>>

    /**
     * 魔法商城下单
     * 購買積分
     */
    @POST("MagicMall/mgMallOrder")
    fun mgMallOrder(@Body map: HashMap<String, String>): Observable<ReturnData<String>>


    /**
     * 魔法商城
     * 積分列表
     */
    @POST("MagicMall/getMgIntegralList")
    fun getMgIntegralList(@Body map: HashMap<String, String>): Observable<ReturnData<LayuiPageE>>

    /**
     * 查看积分订单发货记录
     */
    @POST("MagicMall/GetMagicLogistics")
    fun GetMagicLogistics(@Body map: HashMap<String, String>): Observable<ReturnData<MutableList<JMDLogisticsEntity>>>


    /**
     * 获取用户的地址
     */
    @POST("V2/Addr/GetUserAddr")
    fun GetUserAddr(@Body map: HashMap<String, String>): Observable<ReturnData<ArrayList<JMDUserAddressEntity>>>


    /**
     * 新增用户的地址信息
     */
    @POST("V2/Addr/AddNewAddr")
    fun AddNewAddr(@Body map: JMDUserAddressEntity): Observable<ReturnData<String>>

    /**
     * 修改用户的地址信息
     */
    @POST("V2/Addr/UserUpdateAddr")
    fun UserUpdateAddr(@Body map: JMDUserAddressEntity): Observable<ReturnData<String>>


}
