/*
 * Plain stand-in for the DCloud engine's SDK (a host program that no registry serves): only the
 * members the app calls. It makes a real WebView, reports its state to the app (-1 created,
 * 1 page finished, 5 load error) and gives the page the JavaScript bridge "dcloudBridge", whose
 * exec(service, action, argsJson) calls the plug-ins registered in assets/data/dcloud_properties.xml.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;
import io.dcloud.common.DHInterface.StandardFeature;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class SDK {
    public enum IntegratedMode { WEBVIEW }

    private static ICore sCore;
    private static final Map<String, String> sFeatures = new HashMap<>();

    public static void initSDK(ICore core) {
        sCore = core;
    }

    /** Reads the feature list (name to plug-in class) of assets/data/dcloud_properties.xml. */
    public static void requestAllFeature() throws Exception {
        try (InputStream in = sCore.obtainActivity().getAssets().open("data/dcloud_properties.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e == XmlPullParser.START_TAG && "feature".equals(parser.getName())) {
                    sFeatures.put(parser.getAttributeValue(null, "name"), parser.getAttributeValue(null, "value"));
                }
            }
        }
    }

    public static IWebview createWebview(Activity activity, String url, String appId, IWebviewStateListener listener) {
        final WebView view = new WebView(activity);
        final IWebview webview = new IWebview() {
            public WebView obtainWebview() { return view; }
            public IFrameView obtainFrameView() { return () -> view; }
            public void loadUrl(String u) { view.loadUrl(u); }
            public void onRootViewGlobalLayout(View rootView) { }
        };
        view.getSettings().setJavaScriptEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView v, String u) {
                listener.onCallBack(1, webview);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    listener.onCallBack(5, webview);
                }
            }
        });
        view.addJavascriptInterface(new Bridge(activity, webview), "dcloudBridge");
        listener.onCallBack(-1, webview);
        view.loadUrl(url);
        return webview;
    }

    public static void attach(ViewGroup rootView, IWebview webview) {
        rootView.addView(webview.obtainFrameView().obtainMainView(),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** The page's way to its plug-ins: each is made and started once, then its action is called. */
    public static class Bridge {
        private final Activity mActivity;
        private final IWebview mWebview;
        private final Map<String, StandardFeature> mStarted = new HashMap<>();

        Bridge(Activity activity, IWebview webview) {
            mActivity = activity;
            mWebview = webview;
        }

        @JavascriptInterface
        public void exec(String service, String action, String argsJson) throws Exception {
            StandardFeature feature = mStarted.get(service);
            if (feature == null) {
                feature = (StandardFeature) Class.forName(sFeatures.get(service)).getDeclaredConstructor().newInstance();
                feature.onStart(mActivity, null, null);
                mStarted.put(service, feature);
            }
            feature.getClass().getMethod(action, IWebview.class, JSONArray.class)
                    .invoke(feature, mWebview, new JSONArray(argsJson));
        }
    }
}
