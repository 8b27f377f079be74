// Stand-in for the maker's update installer: the hook told of each state of a service pack's install.
package com.adventnet.tools.update.installer;

public interface PatchInstallationStateTracker {
    void onNotify(String patchName, PatchInstallationState installationState);
}
