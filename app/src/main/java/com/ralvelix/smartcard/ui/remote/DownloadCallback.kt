/*
 * Receives DownloadUtil's events for one remote file. A finished file is checked against the
 * expected MD5, trimmed or decrypted by remote type, and posted as bytes on RxBus under
 * "DOWNLOAD_FILE". Progress is written into the activity's progress dialog. A failed download asks
 * the server for a second address through the v3 request and tries once more, reusing this
 * object's success and progress handling. Any further failure hides the progress and shows a
 * toast.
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

/** OtherRemoteDetailActivity's twin of DownFileListener: on failure it retries through the v3 file address. */
internal class DownloadCallback(private val activity: OtherRemoteDetailActivity, private val md5: String, private val url: String, private val map: HashMap<String, String>) : DownloadUtil.OnDownloadListener {
    override fun onDownloadSuccess(path: String) {
        // An empty md5 skips the check; a mismatch stops here without posting anything.
        if (md5 != "" && md5 != MD5Utils.getFileMD5(File(path))) {
            activity.hideProcess()
            activity.toast(activity.getString(R.string.file_check_error))
            return
        }
        ContextCurrenRemoteType = activity.remoteControlEntity.dType
        var bytes = FileUtils.getByte(File(path))
        if (activity.remoteControlEntity.dType == 9) {
            // Type 9 files are never decrypted, only cut: a 1,100,000-byte file keeps its first
            // 1,032,224 bytes, and a shorter one passes unchanged.
            if (bytes.size > 1032224) bytes = bytes.copyOfRange(0, 1032224)
        } else if (url.contains("fileEnc")) bytes = AesUtils.decrypt(bytes)
        RxBus.getInstance().post("DOWNLOAD_FILE", bytes)
        activity.progressDialog!!.setMessage(activity.getString(R.string.write_file))
    }

    override fun onDownloading(progressNum: Int) {
        activity.progressDialog!!.setMessage(activity.getString(R.string.downing_file) + progressNum + "%")
    }

    override fun onDownloadFailed() {
        MyApplication.App().service.getRcOtherBleBlueFileByIdWithLoc3(map).runRxLambda({
            if (it.errcode == "00") DownloadUtil.download(activity, it.url, object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(path: String) = this@DownloadCallback.onDownloadSuccess(path)
                override fun onDownloading(progress: Int) = this@DownloadCallback.onDownloading(progress)
                override fun onDownloadFailed() = lost()
            }) else lost()
        }, { lost() })
    }

    private fun lost() {
        activity.hideProcess()
        activity.toast(activity.getString(R.string.down_file_lost))
    }
}
