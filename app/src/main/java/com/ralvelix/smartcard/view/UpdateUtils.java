/*
 * Checks a server for a newer app version, offers it in a dialog, downloads the package while
 * showing progress in a dialog and a status-bar notification, then hands the file to the system
 * installer. getUpdateMsg fetches version data on an IO thread and, on the main thread, stores it
 * in the update_* fields. If compareVersion finds the server version newer, it shows the notice
 * dialog, whose download button calls showDownloadDialog. That method and its download callbacks
 * share the progress dialog, notification and RemoteViews fields, and a successful download ends
 * in installApp.
 */
package com.ralvelix.smartcard.view;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.ralvelix.smartcard.R;
import com.ralvelix.smartcard.app.MyApplication;
import com.ralvelix.smartcard.data.ReturnData;
import com.ralvelix.smartcard.data.VersionEntity;
import com.dalralio.common.utils.DownloadUtil;
import com.dalralio.common.utils.SystemConstants;
import com.dalralio.common.utils.TimeUtil;
import com.dalralio.common.view.DialogOnClickListener;
import com.dalralio.common.view.MDAlertDialog;

import java.io.File;

import rx.Observable;
import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class UpdateUtils {
    private static final String TAG = "Update_log";

    private static final int INSTALL_TOKEN = 1;

    /**
     * Fixed id under which the download notification is posted, updated and cancelled, so each
     * notify call replaces the same status-bar entry rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;


    /**
     * Dialogs are built on this Activity, and it also launches the installer and browser intents.
     */
    private Activity context;
    private ProgressDialog progressDialog;
    private AlertDialog mdAlertDialog;
    private RemoteViews views;
    private NotificationManager manager;
    private Notification notification;
    /**
     * The update_* fields are filled by onNext in getUpdateMsg and read later by showNoticeDialog
     * and showDownloadDialog, so those use whatever the last matching response stored.
     */
    private String update_url;              //下载地址
    private String update_versionCode;      //版本号
    private String update_describe;          //版本描述
    private long update_time;           //更新时间
    private int update_num;             //下载次数
    private String FILE_NAME;

    /**
     * Time of the last progress refresh in milliseconds; zero lets the first progress callback
     * through.
     */
    private long lastUpdateTime;


    public UpdateUtils(Activity context) {
        this.context = context;
    }

    /**
     * 获取当前app版本号
     */
    public static String getCurrentVersion() {
        try {
            // Reads versionName, the dotted string compared against the server version.
            PackageInfo pi = MyApplication.Companion.App().getPackageManager().getPackageInfo(MyApplication.Companion.App().getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Fallback when the package lookup throws, so callers still get a comparable version
        // string.
        return "1.0.0";
    }

    /**
     * 获取版本更新信息
     * The caller unsubscribes when its screen is destroyed.
     */
    public Subscription getUpdateMsg() {
        // The request runs on the IO scheduler and results arrive on the main thread, where onNext
        // may build and show a dialog.
        Observable<ReturnData<VersionEntity>> observable = MyApplication.Companion.App().getService().getBlueAppAdmin();
        return observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ReturnData<VersionEntity>>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(ReturnData<VersionEntity> versionDataReturnData) {
                        // Only a response with error code 501 is treated as carrying version data;
                        // any other code leaves the fields unchanged and shows nothing.
                        if (versionDataReturnData.getError_code() == 501) {
                            VersionEntity versionInfo = versionDataReturnData.getContentData();
                            update_versionCode = versionInfo.getVersion();
                            update_describe = versionInfo.getDescribe();
                            // The English description replaces the default one whenever it is
                            // present and non-empty.
                            if (versionInfo.getDescribeEn() != null && !versionInfo.getDescribeEn().equals("")) {
                                update_describe = versionInfo.getDescribeEn();
                            }
                            update_time = versionInfo.getRtime();
                            update_num = versionInfo.getClick();
                            update_url = versionInfo.getVersionfile();

                            // A positive result means the server version is newer. For example,
                            // server "2.1" against installed "2.0.5" compares 2 with 2, then 1
                            // with 0, so the dialog appears; equal or older versions show nothing.
                            if (compareVersion(update_versionCode, getCurrentVersion()) > 0) {
                                showNoticeDialog();
                            }
                        }
                    }
                });
    }

    /**
     * Compares dotted versions part by part, numeric parts as numbers, so "1.0.10" is newer than "1.0.9".
     */
    private static int compareVersion(String a, String b) {
        // The dot is escaped because split takes a regular expression, where a bare dot would
        // match every character.
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // The shorter version is padded with "0" parts, so "1.2" and "1.2.0" compare equal.
            String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            // Parts made only of digits are compared by numeric value. If either part has other
            // characters, the two are compared as text ignoring case, so "1.0.beta" against
            // "1.0.Alpha" is positive because b follows a.
            int d = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareToIgnoreCase(q);
            // The first differing part decides the result; callers use only its sign.
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * 显示版本更新通知对话框
     */
    private void showNoticeDialog() {
        MDAlertDialog.Builder builder = new MDAlertDialog.Builder(context);
        builder.setTitleText(context.getString(R.string.A_new_version_is_detected));
        StringBuilder tvmsg = new StringBuilder();
        tvmsg.append(context.getString(R.string.Version_code) + update_versionCode);
        tvmsg.append("\n" + context.getString(R.string.Update_des) + update_describe);
        tvmsg.append("\n" + context.getString(R.string.Release_time) + TimeUtil.getStringByFormat(update_time, "yyyy-MM-dd"));
        tvmsg.append("\n" + context.getString(R.string.Download_num) + update_num);

        builder.setContentText(tvmsg.toString());
        builder.setRightButtonText(context.getString(R.string.download));
        builder.setLeftButtonText(context.getString(R.string.cancel));
        builder.setOnclickListener(new DialogOnClickListener() {
            @Override
            public void clickLeftButton(MDAlertDialog sweetAlertDialog, View view) {
                sweetAlertDialog.dismiss();
            }

            @Override
            public void clickRightButton(MDAlertDialog sweetAlertDialog, View view) {
                // The notice is dismissed before the download starts, leaving the progress dialog
                // as the only one on screen.
                sweetAlertDialog.dismiss();
                showDownloadDialog();
            }
        });
        MDAlertDialog dialog = builder.build();
        dialog.show();
    }


    /**
     * 下载对话框
     */
    public void showDownloadDialog() {
        // 构造软件下载对话框
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(context.getString(R.string.Downloading));
        // Back and outside taps are disabled, so the dialog stays until a download callback
        // dismisses it.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.show();
        //状态栏显示 (from Android 8 a notification needs a channel)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("update", context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            // On Android 8 and later the notification is tied to the low-importance "update"
            // channel created just above.
            notification = new Notification.Builder(context, "update").build();
        } else {
            // Older versions use a bare Notification whose fields are then set directly.
            notification = new Notification();
        }
        //设置显示的图标
        notification.icon = android.R.drawable.stat_sys_download;
        //在状态栏显示的提示文字
        notification.tickerText = context.getString(R.string.app_name);
        //设置显示在状态栏时候的时间
        notification.when = System.currentTimeMillis();
        //设置指示灯
        notification.defaults = Notification.DEFAULT_LIGHTS;
        //设置自定以的通知栏显示
        views = new RemoteViews(context.getPackageName(), R.layout.dialog_update);
        // The custom layout supplies the notification content; its tvUpdate text is what
        // onDownloading rewrites with the percentage.
        notification.contentView = views;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, notification);
        // 下载文件
        DownloadUtil.getInstance().downloadBigFile(update_url, SystemConstants.Companion.getAppUpdatePath(), new DownloadUtil.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                // On success both progress indicators are removed before the installer is opened.
                progressDialog.dismiss();       //结束掉进度条对话框
                manager.cancel(NOTIFICATION_ID);
                installApp(path);
            }

            @Override
            public void onDownloading(int progress) {
                // Refreshes happen at most once per second: callbacks at t, t+300 ms and t+1000 ms
                // update the dialog and notification only at t and t+1000 ms.
                if (lastUpdateTime == 0 || System.currentTimeMillis() - lastUpdateTime >= 1000) {
                    progressDialog.setProgress(progress);

                    views.setTextViewText(R.id.tvUpdate, context.getString(R.string.have_down) + progress + "%");
                    notification.contentView = views;
                    lastUpdateTime = System.currentTimeMillis();
                    // notify is called again because a posted notification shows only the state
                    // passed in its latest notify call.
                    manager.notify(NOTIFICATION_ID, notification);
                }
            }

            @Override
            public void onDownloadFailed() {
                manager.cancel(NOTIFICATION_ID);
                progressDialog.dismiss();       //结束掉进度条对话框
                AlertDialog.Builder builder = new AlertDialog.Builder(context);

                // On failure, the retry button opens update_url in a browser rather than repeating
                // the in-app download.
                builder.setTitle(context.getString(R.string.tip)).setMessage(context.getString(R.string.Network_exception_check_after_network_retry));
                builder.setPositiveButton(R.string.re_todo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // mdAlertDialog holds the dialog created below, so both button handlers
                        // close it through the field.
                        mdAlertDialog.dismiss();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        Uri content_url = Uri.parse(update_url);
                        intent.setData(content_url);
                        context.startActivity(intent);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mdAlertDialog.dismiss();
                    }
                });
                // Unlike the progress dialog, this one can be dismissed with back or an outside
                // tap.
                builder.setCancelable(true);
                mdAlertDialog = builder.create();
                mdAlertDialog.show();
            }
        });
    }


    /**
     * * 安装APP
     * *
     */
    private void installApp(String path) {
        File file = new File(path);
        // A missing file ends the method with no installer and no message.
        if (!file.exists()) {
            return;
        }
        /**安装应用**/
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From Android 7 a file URI cannot be handed to another app, so a FileProvider content URI
        // is used and read permission is granted with the intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The authority must match the one the FileProvider is registered under, or
            // getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(context, "com.ralvelix.smartcard.FileProvider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            // Below Android 7 a plain file URI is passed to the installer.
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        context.startActivity(intent);

    }
}
