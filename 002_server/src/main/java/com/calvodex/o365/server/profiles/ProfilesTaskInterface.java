package com.calvodex.o365.server.profiles;

import org.json.JSONObject;

/**
 * A profile's collector, created by name and run for one profile and account.
 */
public interface ProfilesTaskInterface {

    void executeTask(JSONObject profileProps);

    void setProfileJob(ProfileJob profileJob);

    /**
     * A caller can use it to tell a finished run (TERMINATED) from a live one.
     */
    Thread.State getThreadState();
}
