package com.calvodex.o365.server.ip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class IPInfoProviderTest {

	@Test
	void countryComesFromTheRangeDataFile() throws Exception {
		Path file = Files.createTempFile("ip-country", ".csv");
		Files.writeString(file, "# first,last,country\n81.2.69.0,81.2.69.255,gb\n2a02:c7f::,2a02:c7f:ffff::,GB\n216.160.83.0,216.160.83.255,US\n");
		System.setProperty("o365.ipinfo.file", file.toString());
		IPInfoProvider.checkForLatestData(true);
		assertEquals("GB", IPInfoProvider.getCountryCode("81.2.69.160"));
		assertEquals("US", IPInfoProvider.getCountryCode("216.160.83.56"));
		assertNull(IPInfoProvider.getCountryCode("81.2.70.1"));
		assertNull(IPInfoProvider.getCountryCode("192.168.1.10"));
		assertNull(IPInfoProvider.getCountryCode("host.example"));
	}
}
