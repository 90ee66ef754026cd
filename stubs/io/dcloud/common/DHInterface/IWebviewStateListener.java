/* Plain stand-in for the DCloud engine's webview state callback (no registry serves the engine). */
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
    Object onCallBack(int type, Object args);
}
