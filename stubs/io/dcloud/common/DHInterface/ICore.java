/* Plain stand-in for the DCloud engine's core handle (no registry serves the engine). */
package io.dcloud.common.DHInterface;

import android.app.Activity;

public interface ICore {
    Activity obtainActivity();

    interface ICoreStatusListener {
        void onCoreReady(ICore core);

        void onCoreInitEnd(ICore core);

        boolean onCoreStop();
    }
}
