/*
 * Handles the outcome of a remote-file download for NormalRemoteDetailActivity. On success it
 * optionally checks the file's MD5, reads the bytes and posts them on RxBus under "DOWNLOAD_FILE",
 * then switches the progress message to the write step. On the first failure it asks the service
 * for a fresh URL using the same map and downloads again through an inner listener with the same
 * handling. A second failure, a non-"00" errcode or a request error ends in lost().
 */
package com.ralvelix.smartcard.ui.remote

import com.clj.fastble.baserx.RxBus
import com.ralvelix.smartcard.R
import com.ralvelix.smartcard.app.MyApplication
import com.ralvelix.smartcard.network.runRxLambda
import com.dalralio.common.utils.AesUtils
import com.dalralio.common.utils.ContextCurrenRemoteType
import com.dalralio.common.utils.DownloadUtil
import com.dalralio.common.utils.FileUtils
import com.dalralio.common.utils.MD5Utils
import com.dalralio.common.utils.toast

import java.io.File

/**
 * An empty md5 turns off verification, and url decides whether the bytes are AES-decrypted.
 */
internal class DownFileListener(private val activity: NormalRemoteDetailActivity, private val md5: String, private val url:String, private val map: HashMap<String, String>) : DownloadUtil.OnDownloadListener {
    override fun onDownloadFailed() {
        // Fallback path: the same map is sent again to obtain a different download URL.
        MyApplication.App().service.getRcNorBlueFileByIdWithLoc3(map)
            .runRxLambda({ it ->
                if (it.errcode == "00") {
                    // The retry posts identical data to the first attempt, so subscribers cannot
                    // tell which attempt supplied it.
                    DownloadUtil.download(activity, it.url, object : DownloadUtil.OnDownloadListener {
                        override fun onDownloadSuccess(path: String?) {
                            val fileMD5 = MD5Utils.getFileMD5(File(path))
                            if (md5 != "") {
                                if (md5 != fileMD5) {
                                    activity.hideProcess()
                                    activity.toast(activity.getString(R.string.file_check_error))
                                    return
                                }
                            }
                            ContextCurrenRemoteType = activity.remoteControlEntity.dType
                            if (activity.remoteControlEntity.dType == 9) {
                                var byte= FileUtils.getByte(File(path))
                                // Example: a 1,100,000-byte file is cut to its first 1032224
                                // bytes; a smaller file is posted whole.
                                if(byte.size>1032224) byte = byte.copyOfRange(0,1032224)
                                RxBus.getInstance().post("DOWNLOAD_FILE", byte)
                            } else {
                                // This check uses the constructor's url, not it.url, so the retry
                                // follows the first URL's encryption rule.
                                if(url.contains("fileEnc")){
                                    RxBus.getInstance().post("DOWNLOAD_FILE", AesUtils.decrypt(FileUtils.getByte(File(path))))
                                }else
                                    RxBus.getInstance().post("DOWNLOAD_FILE", FileUtils.getByte(File(path)))
                            }
                            activity.progressDialog!!.setMessage(activity.getString(R.string.write_file))
                        }

                        override fun onDownloading(progressNum: Int) {
                            activity.progressDialog!!.setMessage(activity.getString(R.string.downing_file) + progressNum + "%")
                        }

                        // There is no further fallback, so a second failure goes straight to
                        // lost().
                        override fun onDownloadFailed() {
                            lost()
                        }
                    })
                } else lost()
            }, { lost() })
    }

    /**
     * Shared failure exit that closes the progress UI and tells the user the download was lost.
     */
    private fun lost() {
        activity.hideProcess()
        activity.toast(activity.getString(R.string.down_file_lost))
    }

    override fun onDownloadSuccess(path: String) {
        // A mismatch stops here, so nothing is posted on RxBus.
        if (md5 != "") {
            val fileMD5 = MD5Utils.getFileMD5(File(path))
            if (md5 != fileMD5) {
                activity.hideProcess()
                activity.toast(activity.getString(R.string.file_check_error))
                return
            }
        }
        // Set before posting so code reacting to "DOWNLOAD_FILE" sees the current device type.
        ContextCurrenRemoteType = activity.remoteControlEntity.dType
        if (activity.remoteControlEntity.dType == 9) {
            var byte= FileUtils.getByte(File(path))
            if(byte.size>1032224) byte = byte.copyOfRange(0,1032224)
            RxBus.getInstance().post("DOWNLOAD_FILE", byte)
        } else {
            // Files from "fileEnc" URLs are AES-encrypted
            if(url.contains("fileEnc")) RxBus.getInstance().post("DOWNLOAD_FILE", AesUtils.decrypt(FileUtils.getByte(File(path))))
            else
                RxBus.getInstance().post("DOWNLOAD_FILE", FileUtils.getByte(File(path)))
        }
        // Runs only after the bytes are posted.
        activity.progressDialog!!.setMessage(activity.getString(R.string.write_file))
    }

    override fun onDownloading(progressNum: Int) {
        // For example, progressNum 42 appends "42%" to the downloading text.
        activity.progressDialog!!.setMessage(activity.getString(R.string.downing_file) + progressNum + "%")
    }
}
