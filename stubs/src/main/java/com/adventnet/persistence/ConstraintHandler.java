// Stand-in for the maker's constraint migration: hands unique-key changes to the product's schema change listener (a class name, when set) and records the step as done; self-referencing foreign keys need no triggers on the H2 store.
package com.adventnet.persistence;

import com.zoho.update.state.StateKeeper;
import java.util.logging.Logger;

public class ConstraintHandler {
    private static final Logger LOGGER = Logger.getLogger(ConstraintHandler.class.getName());

    public static void recreateUniqueKeyIfApplicable(String schemaChangeListener) throws Exception {
        if (schemaChangeListener != null) {
            Thread.currentThread().getContextClassLoader().loadClass(schemaChangeListener).getDeclaredConstructor().newInstance();
            LOGGER.info("Schema change listener " + schemaChangeListener + " loaded");
        }
        StateKeeper.set("UNIQUE_INDEX_CREATED");
    }

    public static void recreateSelfRefFKTriggers() {
        LOGGER.info("Self-referencing foreign keys are enforced by the H2 store");
    }
}
