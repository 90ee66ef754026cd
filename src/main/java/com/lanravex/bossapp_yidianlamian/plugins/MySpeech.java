package com.lanravex.bossapp_yidianlamian.plugins;

import android.content.Context;
import android.os.Bundle;

import com.lanravex.bossapp_yidianlamian.util.TTSUtils;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class MySpeech extends StandardFeature {
    //调用 Native 插件需要继承自 StandardFeature 类

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
        // The speech helper needs the plugin context before any speak call can queue text.
        TTSUtils.ShareInstance().initContext(getDPluginContext());
    }

    public void speak(IWebview webview, JSONArray array) {

        // Calls with fewer than three arguments are silently ignored; nothing is queued.
        if (array.length() >= 3) {
            // Arguments: [0] announcement type as int, [1] amount, [2] message text, all handed to
            // the shared speech queue.
            int type = array.optInt(0);
            String money = array.optString(1);
            String message = array.optString(2);
            TTSUtils.ShareInstance().addToSpeakList(type, money, message);
        }

    }
}
