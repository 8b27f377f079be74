package com.calvodex.o365.server.troubleShooting;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Troubleshooting help for management task errors: the error message keys that have a guide,
 * from <server.home>/conf/o365/TaskErrorTroubleShooting.json (error key to guide link).
 */
public class TroubleShootingHandler {

	private static Logger logger = Logger.getLogger("O365Logger");

	public static List<String> getTaskErrorKeys() {
		// Without server.home the path is resolved from the working directory.
		File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "o365" + File.separator + "TaskErrorTroubleShooting.json");
		List<String> keys = new ArrayList<>();
		// A missing file gives an empty list. An unreadable file or invalid JSON is logged and
		// also gives an empty list, because keys are added only after a full parse.
		if (file.isFile()) {
			try {
				keys.addAll(new JSONObject(FileUtils.readFileToString(file, StandardCharsets.UTF_8)).keySet());
			} catch (Exception e) {
				logger.log(Level.INFO, "Troubleshooting guides not read", e);
			}
		}
		return keys;
	}
}
