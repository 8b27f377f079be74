// Stand-in for the maker's default service-pack preprocessor: it prepares persistence for the install (or revert) of the pack; products extend installPatch.
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The update tool gets 1 from install or revert on success and 9 when any Exception escapes, with
 * that exception's message kept for getErrorMsg.
 */
public class DefaultPreProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());
    /**
     * Message of the most recent failed install or revert; null until one fails, and a later
     * success does not clear it.
     */
    private String errorMsg;

    /**
     * Subclasses extend this step; an override that does not call this version skips the install
     * initialization.
     */
    public void installPatch(Properties ppmInstallProperties) throws Exception {
        UpdateManagerUtil.initializeForInstall(ppmInstallProperties);
    }

    @Override
    public int install(Properties properties) {
        try {
            installPatch(properties);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Preprocessor failed", e);
            errorMsg = e.getMessage();
            return 9;
        }
    }

    @Override
    public int revert(Properties properties) {
        try {
            UpdateManagerUtil.initializeForRevert(properties);
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Preprocessor revert failed", e);
            errorMsg = e.getMessage();
            return 9;
        }
    }

    @Override
    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * Returning null here and false below means the processor names no files for the update to
     * back up.
     */
    @Override
    public Object[] getFilesToModify() {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
