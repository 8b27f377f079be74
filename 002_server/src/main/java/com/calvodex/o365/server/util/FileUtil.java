package com.calvodex.o365.server.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * File helpers of the server: customizable option files and user-chosen storage folders.
 */
public class FileUtil {

	/** The file's content; trim removes surrounding blanks, removeNewLines joins the lines. */
	public static String fileToString(String path, boolean trim, boolean removeNewLines) throws IOException {
		String data = FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
		if (removeNewLines) {
			// Both CR and LF are removed and no space is put in their place, so "a\r\nb" becomes
			// "ab".
			data = data.replace("\r", "").replace("\n", "");
		}
		return trim ? data.trim() : data;
	}

	/** Creates the file in the folder (and the folder) when missing. */
	public static File createFile(String folder, String fileName) throws IOException {
		File file = new File(folder, fileName);
		// Existing folders are left as they are. createNewFile does not overwrite an existing
		// file.
		file.getParentFile().mkdirs();
		file.createNewFile();
		return file;
	}

	public static void writeToFile(String path, String data) throws IOException {
		FileUtils.writeStringToFile(new File(path), data, StandardCharsets.UTF_8);
	}

	/** Deletes the file or folder with its content. */
	public static boolean deleteFile(String path) {
		return FileUtils.deleteQuietly(new File(path));
	}

	/**
	 * Whether the path may not hold report files: no path, the operating system's folders, and
	 * the product's own program, configuration and data folders.
	 */
	public static boolean isPathRestricted(String path) {
		if (path == null || path.trim().isEmpty()) {
			return true;
		}
		String home = System.getProperty("server.home", ".");
		List<String> restricted = new ArrayList<>(Arrays.asList("/bin", "/boot", "/dev", "/etc", "/lib", "/proc", "/sbin", "/sys", "/usr", System.getenv().getOrDefault("SystemRoot", "C:\\Windows"),
				home + File.separator + "bin", home + File.separator + "conf", home + File.separator + "lib", System.getProperty("o365.data.dir", "data")));
		try {
			// The canonical form resolves ".." and links before comparing, so "/tmp/../etc" is
			// caught.
			File target = new File(path).getCanonicalFile();
			// A filesystem root has no parent and is always restricted.
			if (target.getParentFile() == null) {
				return true;
			}
			for (String folder : restricted) {
				// Path.startsWith compares whole name elements, so "/etcetera" does not count as
				// inside "/etc".
				if (target.toPath().startsWith(new File(folder).getCanonicalFile().toPath())) {
					return true;
				}
			}
			return false;
		} catch (IOException e) {
			// A path that cannot be resolved counts as restricted.
			return true;
		}
	}

	/** Whether the folder exists (or can be made) and the server can write into it. */
	public static boolean checkFolderPermission(String path) {
		if (path == null) {
			return false;
		}
		File folder = new File(path);
		// The result of mkdirs is ignored; whether the folder exists is checked on the next line.
		folder.mkdirs();
		return folder.isDirectory() && Files.isWritable(folder.toPath());
	}
}
