package com.calvodex.o365.server.common;

import java.util.logging.Logger;

/**
 * Constants shared by the server classes.
 */
public class CommonConstants {

	/**
	 * Same logger name as the cache classes use, so their records go to one log.
	 */
	public static Logger logger = Logger.getLogger("O365Logger");
}
