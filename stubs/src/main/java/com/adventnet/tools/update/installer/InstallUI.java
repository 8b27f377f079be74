// Stand-in for the maker's update installer: the install progress panel, a child of UpdateManagerUI.
package com.adventnet.tools.update.installer;

import java.awt.Container;

public class InstallUI extends Container {
    public void dispose() {
        setVisible(false);
        if (getParent() != null) {
            getParent().remove(this);
        }
    }
}
