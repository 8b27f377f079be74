package com.calvodex.o365.client.management;

import java.util.logging.Logger;

/**
 * The web client's management task actions; the server's management classes log through its
 * logger.
 */
public class TasksAction {

    /**
     * Loggers are shared by name, so this is the same O365Logger instance the server classes use.
     */
    public static final Logger logger = Logger.getLogger("O365Logger");
}
