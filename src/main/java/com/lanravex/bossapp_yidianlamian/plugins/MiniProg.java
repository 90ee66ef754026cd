/*
 * Exposes two plugin methods that page script can call to open a WeChat mini program through the
 * WeChat open SDK. Each call builds its own API handle from the plugin context, fills a launch
 * request and sends it. goMiniProg uses a fixed program id and type, while launchMiniProgram reads
 * them from its argument array.
 */
package com.lanravex.bossapp_yidianlamian.plugins;

import android.content.Context;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;

public class MiniProg extends StandardFeature {

    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        super.onStart(pContext, pSavedInstanceState, pRuntimeArgs);
    }

    public void goMiniProg(IWebview webview, JSONArray array) {
        IWXAPI api = WXAPIFactory.createWXAPI(getDPluginContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = "YOUR_MINI_PROGRAM_ID"; // 填小程序原始id
        req.miniprogramType = 0;// 可选打开 开发版，体验版和正式版
        api.sendReq(req);
    }


    public void launchMiniProgram(IWebview webview, JSONArray array) {
        IWXAPI api = WXAPIFactory.createWXAPI(getDPluginContext(), "YOUR_WECHAT_APP_ID");
        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        req.userName = array.optString(0);
        // A missing or null argument falls back to a default, so an array holding only a program
        // name opens pages/index/index with type 0.
        req.path = array.isNull(1) ? "pages/index/index" : array.optString(1);
        req.miniprogramType = array.isNull(2) ? 0 : array.optInt(2);
        api.sendReq(req);

    }

}
