/*
 * Starts a system DownloadManager download of an update APK into the SystemConstants.AppUpdatePath
 * folder. It first shows a toast, and the download gets a visible notification titled with the app
 * name. The destination path is saved under "app_path" so other code can find the file later.
 */
package com.ralvelix.smartcard.receiver

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import com.ralvelix.smartcard.R
import com.dalralio.common.utils.DownloadUtil
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.SystemConstants
import com.dalralio.common.utils.saveData
import com.dalralio.common.utils.toast
import java.io.File
import java.io.IOException

class AppDownloadManager {
    //开始下载
    fun startDownload(activity: Activity, apkUrl:String) {
        toast(activity, activity.getString(R.string.t15))
        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(apkUrl))
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)//设置下载可见
        request.setTitle(activity.resources.getString(R.string.app_name))

        // The file name comes from the URL, so every URL ending in the same name maps to the same
        // local path.
        val url = SystemConstants.AppUpdatePath + DownloadUtil.getNameFromUrl(apkUrl)
        activity.saveData("app_path", url)
        // Any earlier file at that path is deleted first. An IOException is only printed, and the
        // download is still enqueued.
        try {
            FileUtils.deleteFile(File(url))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        request.setDestinationUri(Uri.fromFile(File(url)))
        // enqueue returns at once while the system service runs the download, and the returned id
        // is not kept.
        downloadManager.enqueue(request)
    }
}
