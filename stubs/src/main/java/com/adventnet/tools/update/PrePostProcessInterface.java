// Stand-in for the maker's update installer: the hook that a service pack's pre/post processor implements.
package com.adventnet.tools.update;

import java.util.Properties;

public interface PrePostProcessInterface {
    int install(Properties properties);

    int revert(Properties properties);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
