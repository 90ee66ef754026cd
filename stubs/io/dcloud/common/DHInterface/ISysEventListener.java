/* Plain stand-in for the DCloud engine's system event types (no registry serves the engine). */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType {
        onCreateOptionMenu, onKeyDown, onKeyUp, onKeyLongPress, onActivityResult
    }
}
