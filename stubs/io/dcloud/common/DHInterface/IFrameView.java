/* Plain stand-in for the DCloud engine's webview frame (no registry serves the engine). */
package io.dcloud.common.DHInterface;

import android.view.View;

public interface IFrameView {
    View obtainMainView();
}
