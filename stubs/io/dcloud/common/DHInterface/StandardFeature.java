/* Plain stand-in for the DCloud engine's plug-in base class (no registry serves the engine). */
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature {
    private Context mContext;

    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {
        mContext = pContext;
    }

    public Context getDPluginContext() {
        return mContext;
    }
}
