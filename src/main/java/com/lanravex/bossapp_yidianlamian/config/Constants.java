/*
 * Holds the external-storage directory where camera photos are saved.
 */
package com.lanravex.bossapp_yidianlamian.config;

import android.os.Environment;

public interface Constants {
    public static final String DD_PHOTO_PATH = Environment.getExternalStorageDirectory().toString() + "/dd_photo";

}
