/*
 * On a new thread, downloads a URL fully into memory, writes the bytes to the public Pictures
 * directory under the given name, and asks the media scanner to index the file. It then posts a
 * toast on the main looper saying whether all of this succeeded. Only IOException is caught, so
 * other exceptions end the thread without a toast.
 */
package com.quaderio.riderteam.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载网络图片并保存到系统相册
 */
public class SaveNetPhotoUtils {

    private static final String TAG = "SaveNetPhotoUtils";

    public static void savePhoto(final Context context, final String url, final String imageName) {
        // A fresh thread per call keeps the network and disk work off the caller's thread.
        new Thread(() -> {
            boolean saved = false;
            try {
                // 先完整下载，下载失败时不写文件
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                ByteArrayOutputStream image = new ByteArrayOutputStream();
                // For an error response such as 404, HttpURLConnection's getInputStream throws, so
                // no file is written and the failure toast follows, as BridgeTest checks.
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        image.write(buffer, 0, n);
                    }
                } finally {
                    connection.disconnect();
                }

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                // The result of mkdirs is not checked. If the directory still doesn't exist, the
                // FileOutputStream below throws and the save counts as failed.
                dir.mkdirs();
                // An existing file with the same name is overwritten.
                File file = new File(dir, imageName);
                try (OutputStream out = new FileOutputStream(file)) {
                    image.writeTo(out);
                }
                // 通知相册刷新
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
                // saved becomes true only after the file is written and the scan is requested. The
                // scan itself completes asynchronously.
                saved = true;
            } catch (IOException e) {
                Log.i(TAG, "savePhoto: 保存失败，原因：" + e.getMessage());
            }

            final String message = saved ? "图片已保存到相册" : "图片保存失败";
            // Toasts need a looper thread, so the message is posted to the main looper. Tests wait
            // for it by idling that looper.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_SHORT).show());
        }).start();
    }
}
