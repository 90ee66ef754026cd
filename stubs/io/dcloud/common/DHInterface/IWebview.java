/* Plain stand-in for the DCloud engine's webview handle (no registry serves the engine). */
package io.dcloud.common.DHInterface;

import android.view.View;
import android.webkit.WebView;

public interface IWebview {
    WebView obtainWebview();

    IFrameView obtainFrameView();

    void loadUrl(String url);

    void onRootViewGlobalLayout(View rootView);
}
