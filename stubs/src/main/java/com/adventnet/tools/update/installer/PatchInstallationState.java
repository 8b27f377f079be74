// Stand-in for the maker's update installer: the states it reports to a PatchInstallationStateTracker.
package com.adventnet.tools.update.installer;

public enum PatchInstallationState {
    PATCH_INSTALLATION_STARTED,
    PATCH_INSTALLATION_COMPLETED,
    PATCH_INSTALLATION_FAILED
}
