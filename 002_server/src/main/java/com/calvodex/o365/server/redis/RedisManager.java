package com.calvodex.o365.server.redis;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;

/**
 * Runs the local Redis server the product keeps its look-up data in. It is used when the setting
 * o365.redis.enabled is true; the server (o365.redis.server, default redis-server) listens on
 * 127.0.0.1 at o365.redis.port (default 6379) with a password kept in the data folder.
 */
public class RedisManager {

	private static Logger logger = Logger.getLogger("O365Logger");
	private static Process server;
	private static String password;

	public static boolean allowRedis() {
		return Boolean.parseBoolean(System.getProperty("o365.redis.enabled", "false"));
	}

	private static String getPort() {
		return System.getProperty("o365.redis.port", "6379");
	}

	private static File getPasswordFile() {
		return new File(System.getProperty("o365.data.dir", "data"), "redis" + File.separator + "redis.pass");
	}

	/** Makes the server password on first use and keeps it in the data folder. */
	public static synchronized void setPassword() throws Exception {
		File file = getPasswordFile();
		if (!file.exists()) {
			// 24 random bytes give a 48-character hex password.
			byte[] bytes = new byte[24];
			new SecureRandom().nextBytes(bytes);
			FileUtils.writeStringToFile(file, Hex.encodeHexString(bytes), StandardCharsets.UTF_8);
		}
		// Trimmed so a trailing newline in the file is not taken as part of the password.
		password = FileUtils.readFileToString(file, StandardCharsets.UTF_8).trim();
	}

	public static synchronized void startServer() throws Exception {
		// The password file's folder is also the server's working folder and holds redis.log.
		File dir = getPasswordFile().getParentFile();
		dir.mkdirs();
		// setPassword must run first. A null password makes ProcessBuilder.start throw
		// NullPointerException.
		server = new ProcessBuilder(System.getProperty("o365.redis.server", "redis-server"), "--bind", "127.0.0.1", "--port", getPort(),
				"--requirepass", password, "--dir", dir.getAbsolutePath()).redirectErrorStream(true)
				.redirectOutput(new File(dir, "redis.log")).start();
		logger.log(Level.INFO, "Redis server started on port {0}", getPort());
	}

	/** Shuts down a server left running on the port (e.g. by an earlier run). */
	public static void killServer() throws Exception {
		// The password is loaded from the file if this run has not yet read it.
		if (password == null && getPasswordFile().exists()) {
			setPassword();
		}
		Process p = new ProcessBuilder("redis-cli", "-h", "127.0.0.1", "-p", getPort(), "--no-auth-warning", "-a", String.valueOf(password), "shutdown").redirectErrorStream(true).start();
		// Returns after at most 10 seconds, whether or not redis-cli has finished.
		p.waitFor(10, TimeUnit.SECONDS);
	}

	public static synchronized void stopServer() {
		if (server != null) {
			server.destroy();
			// Cleared so a second stop does nothing.
			server = null;
			logger.info("Redis server stopped");
		}
	}
}
