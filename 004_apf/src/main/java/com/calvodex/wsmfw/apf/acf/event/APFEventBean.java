/*
 * Holds one event's identifiers, input properties, completion callback and module name, all fixed
 * when the bean is built. It also holds two settings that can change later: the executable group
 * id it runs under, and a flag for instant execution.
 */
package com.calvodex.wsmfw.apf.acf.event;

import com.calvodex.wsmfw.apf.acf.interfaces.callback.APFEventActionCallbackInterface;

import java.util.HashMap;

/**
 * An event raised for an application configuration: its properties (one map, or a list under
 * "BULK") drive the event's configured actions, and the callback hears when they are all done.
 */
public class APFEventBean {

    private final Long appId, appConfigId, eventId;
    private final HashMap<Object, Object> properties;
    private final APFEventActionCallbackInterface eventCallback;
    private final String moduleName;
    /**
     * Stays null until setExecutableEventGroupId is called, because the constructor takes no value
     * for it.
     */
    private Long executableEventGroupId = null;
    /**
     * Starts true and changes only through setInstantEventExecution.
     */
    private boolean isInstantEventExecution = true;

    public APFEventBean(Long appId, Long appConfigId, Long eventId, HashMap<Object, Object> properties, APFEventActionCallbackInterface eventCallback, String moduleName) {
        this.appId = appId;
        this.appConfigId = appConfigId;
        this.eventId = eventId;
        this.properties = properties;
        this.eventCallback = eventCallback;
        this.moduleName = moduleName;
    }

    public Long getAppId() {
        return appId;
    }

    public Long getAppConfigId() {
        return appConfigId;
    }

    public Long getEventId() {
        return eventId;
    }

    /**
     * Returns the same map the constructor received, not a copy, so any change made through it is
     * seen by every holder of this bean.
     */
    public HashMap<Object, Object> getProperties() {
        return properties;
    }

    public APFEventActionCallbackInterface getEventCallback() {
        return eventCallback;
    }

    public String getModuleName() {
        return moduleName;
    }

    public Long getExecutableEventGroupId() {
        return executableEventGroupId;
    }

    public void setExecutableEventGroupId(Long executableEventGroupId) {
        this.executableEventGroupId = executableEventGroupId;
    }

    public void setInstantEventExecution(boolean isInstantEventExecution) {
        this.isInstantEventExecution = isInstantEventExecution;
    }
}
