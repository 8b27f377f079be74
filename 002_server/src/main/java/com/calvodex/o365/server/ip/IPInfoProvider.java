package com.calvodex.o365.server.ip;

import java.io.File;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Country of an IP address, from the IP range data file (CSV of first address, last address,
 * two-letter country code) that the setting o365.ipinfo.file names, default
 * <o365.data.dir>/ipinfo/ip-country.csv. The file is read again when it changed since the last
 * read; without it no country is known.
 */
public class IPInfoProvider {

	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * Replaced whole rather than edited, so lookups see either the old map or the new one.
	 */
	private static volatile TreeMap<BigInteger, String[]> ranges = new TreeMap<>();
	/**
	 * Starts at -1 so the first check loads the file.
	 */
	private static long loadedModified = -1;

	private static File getDataFile() {
		return new File(System.getProperty("o365.ipinfo.file", System.getProperty("o365.data.dir", "data") + File.separator + "ipinfo" + File.separator + "ip-country.csv"));
	}

	/** Reads the data file when it is newer than what is loaded (or always with force). */
	public static synchronized void checkForLatestData(boolean force) {
		File file = getDataFile();
		// A missing file keeps whatever ranges are loaded.
		if (!file.isFile() || (!force && file.lastModified() == loadedModified)) {
			return;
		}
		TreeMap<BigInteger, String[]> loaded = new TreeMap<>();
		try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			for (CSVRecord record : CSVFormat.DEFAULT.parse(reader)) {
				// Lines with fewer than three fields, or starting with #, are skipped.
				if (record.size() >= 3 && !record.get(0).startsWith("#")) {
					// Keyed by the first address; the value holds the last address and the
					// upper-cased code.
					loaded.put(toNumber(record.get(0).trim()), new String[]{record.get(1).trim(), record.get(2).trim().toUpperCase()});
				}
			}
			// Swapped in only after the whole file is read. On an error the old data stays, and
			// the unchanged time makes the next check try again.
			ranges = loaded;
			loadedModified = file.lastModified();
			logger.log(Level.INFO, "IP country data loaded: {0} ranges", loaded.size());
		} catch (Exception e) {
			logger.log(Level.INFO, "IP country data not read from " + file, e);
		}
	}

	private static BigInteger toNumber(String ip) throws Exception {
		return new BigInteger(1, InetAddress.getByName(ip).getAddress());
	}

	/** The two-letter country code of the address, or null (private, loopback or unknown addresses). */
	public static String getCountryCode(String ip) {
		try {
			// Only hex digits, colons and dots pass, so getByName never looks up a host name.
			if (ip == null || !ip.matches("[0-9a-fA-F:.]+")) {
				return null;
			}
			InetAddress address = InetAddress.getByName(ip);
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()) {
				return null;
			}
			BigInteger number = new BigInteger(1, address.getAddress());
			// Takes the range with the greatest start at or below the address; the address must
			// also be at or below that range's last address.
			Map.Entry<BigInteger, String[]> range = ranges.floorEntry(number);
			if (range != null && number.compareTo(toNumber(range.getValue()[0])) <= 0) {
				return range.getValue()[1];
			}
		} catch (Exception e) {
			logger.log(Level.FINE, "No country for " + ip, e);
		}
		return null;
	}
}
