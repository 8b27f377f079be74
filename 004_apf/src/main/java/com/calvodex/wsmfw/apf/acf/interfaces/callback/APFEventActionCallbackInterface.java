package com.calvodex.wsmfw.apf.acf.interfaces.callback;

import java.io.Serializable;

/**
 * Told when an event's or a queued action's runs are all done. It is stored serialized with the
 * executable group, so implementations must be serializable. The program that raises the event or
 * action hands its own implementation in.
 */
public interface APFEventActionCallbackInterface extends Serializable {

    /** The caller's reference for this run; the results are published under it. */
    Object getRefId();

    /**
     * Runs on the copy restored from the stored group, so transient fields of the implementation
     * are not set by then.
     */
    void onComplete() throws Exception;
}
