package com.calvodex.o365.server.powershell;

/**
 * Receives the objects a PowerShell command or a delta query returns, one at a time.
 */
public interface NativeListener {

    /**
     * Called once for each returned object.
     */
    void updateData(Object data);
}
