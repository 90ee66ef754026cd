/*
 * Plain stand-in for the DCloud HTML5+ engine's entry (a host program that no registry serves):
 * only the members the app calls. onCreate boots the core at once; every activity event is declined.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;

import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

public class EntryProxy implements ICore {
    private final Activity mActivity;
    private final ICore.ICoreStatusListener mListener;

    private EntryProxy(Activity activity, ICore.ICoreStatusListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public static EntryProxy init(Activity activity, ICore.ICoreStatusListener listener) {
        return new EntryProxy(activity, listener);
    }

    @Override
    public Activity obtainActivity() {
        return mActivity;
    }

    public void onCreate(Activity activity, Bundle savedInstanceState, SDK.IntegratedMode mode, Object splashView) {
        mListener.onCoreReady(this);
        mListener.onCoreInitEnd(this);
    }

    /** The engine handles no activity event here: the activity's own handling runs. */
    public Object onActivityExecute(Activity activity, ISysEventListener.SysEventType type, Object args) {
        return Boolean.FALSE;
    }

    public void onPause(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onConfigurationChanged(Activity activity, int orientation) {
    }

    public void onStop(Activity activity) {
        mListener.onCoreStop();
    }
}
