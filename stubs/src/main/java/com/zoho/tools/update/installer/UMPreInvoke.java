// Stand-in for the maker's update installer (a host program): its pre-invoke step, which starts the Update Manager on the service pack as a separate process (the "um.bat" property names the launcher; without it nothing is started).
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.PrePostProcessInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UMPreInvoke implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(UMPreInvoke.class.getName());
    private String errorMsg;

    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) {
        commandList.add(p.getProperty("ppm", ""));
    }

    @Override
    public int install(Properties p) {
        if (!p.containsKey("um.bat")) {
            return 1;
        }
        List<String> command = new ArrayList<>();
        command.add(p.getProperty("um.bat"));
        appendAdditionalOptionsToInvokePPM(command, p);
        try {
            return new ProcessBuilder(command).inheritIO().start().waitFor() == 0 ? 1 : 9;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to start " + command, e);
            errorMsg = e.getMessage();
            return 9;
        }
    }

    @Override
    public int revert(Properties p) {
        return 1;
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
