// Stand-in for the maker's update installer: its main window, which knows the service pack being applied.
package com.adventnet.tools.update.installer;

import java.awt.Container;

public class UpdateManagerUI extends Container {
    private final String ppmPath;

    public UpdateManagerUI(String ppmPath) {
        this.ppmPath = ppmPath;
    }

    public String getPPMPath() {
        return ppmPath;
    }

    public void dispose() {
        removeAll();
        setVisible(false);
    }
}
