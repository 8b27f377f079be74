// Stand-in for the maker's framework: a product's hook that tells its current build number.
package com.adventnet.mfw;

public interface VersionHandler {
    long getCurrentBuildNumber() throws Exception;
}
