/*
 * Checks whether external storage is mounted; when it is not, shows a short toast asking for a
 * storage card, and returns the result either way.
 */
package com.lanravex.bossapp_yidianlamian.util;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

/**
 * 文件类
 */
public class FileUtils {

    public static boolean checkSDcard(Context context) {
        String status = Environment.getExternalStorageState();
        boolean sdCardExist = status.equals(Environment.MEDIA_MOUNTED);
        if (!sdCardExist) {
            Toast.makeText(context, "请插入手机存储卡再使用本功能", Toast.LENGTH_SHORT).show();
        }
        return sdCardExist;
    }
}
