/*
 * A singleton that uses one OkHttpClient for all downloads. download enqueues the request, streams
 * the body into saveDir under the URL's last path segment, and posts percent changes, then success
 * or failure, to the main looper. The static overload always saves to the remote folder.
 */
package com.dalralio.common.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Streams a URL into a file of a folder with OkHttp; progress (percent) and results arrive on the main thread. */
public class DownloadUtil {
    private static DownloadUtil instance;
    private final OkHttpClient client = new OkHttpClient();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface OnDownloadListener {
        void onDownloadSuccess(String path);

        void onDownloading(int progress);

        void onDownloadFailed();
    }

    public static synchronized DownloadUtil getInstance() {
        if (instance == null) instance = new DownloadUtil();
        return instance;
    }

    /** Saves under SystemConstants.remotePath. */
    public static void download(Context context, String url, OnDownloadListener listener) {
        getInstance().download(url, SystemConstants.Companion.getRemotePath(), listener);
    }

    public void downloadBigFile(String url, String saveDir, OnDownloadListener listener) {
        download(url, saveDir, listener);
    }

    public void download(final String url, final String saveDir, final OnDownloadListener listener) {
        Request request;
        try {
            // A malformed URL makes the builder throw. The failure is reported through the
            // listener on the main thread instead of being thrown.
            request = new Request.Builder().url(url).build();
        } catch (RuntimeException e) {
            main.post(listener::onDownloadFailed);
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                main.post(listener::onDownloadFailed);
            }

            @Override
            public void onResponse(Call call, Response response) {
                File file = new File(saveDir, getNameFromUrl(url));
                try (ResponseBody body = response.body()) {
                    // A non-2xx response or a missing body goes to the same IOException path.
                    // try-with-resources closes the body in every case.
                    if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
                    // The result of mkdirs is ignored. If the folder is missing, FileOutputStream
                    // throws an IOException and the download fails.
                    new File(saveDir).mkdirs();
                    long total = body.contentLength(), sum = 0;
                    int last = -1;
                    try (InputStream in = body.byteStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) != -1; ) {
                            out.write(buf, 0, n);
                            sum += n;
                            // For example, with total 20000 and sum 8192, p is 8192*100/20000 =
                            // 40. An unknown length (-1) gives 0 every time, so only one
                            // onDownloading(0) is posted.
                            final int p = total > 0 ? (int) (sum * 100 / total) : 0;
                            if (p != last) main.post(() -> listener.onDownloading(p));
                            last = p;
                        }
                    }
                    // Posted only after both streams are closed, so the file is complete when the
                    // listener reads it.
                    main.post(() -> listener.onDownloadSuccess(file.getAbsolutePath()));
                } catch (IOException e) {
                    main.post(listener::onDownloadFailed);
                }
            }
        });
    }

    /**
     * "dir/b.bin?v=2" splits at the first '?' to "dir/b.bin", then keeps the text after the last
     * '/', giving "b.bin". A string without '/' is returned whole.
     */
    public static String getNameFromUrl(String url) {
        String path = url.split("\\?")[0];
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
