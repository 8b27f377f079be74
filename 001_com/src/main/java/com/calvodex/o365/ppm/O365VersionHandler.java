package com.calvodex.o365.ppm;

import com.adventnet.mfw.VersionHandler;

/**
 * The build number of the product files: product.build_number of conf/product.conf, which the
 * post processor raises when a service pack is applied.
 */
public class O365VersionHandler implements VersionHandler {

	@Override
	public long getCurrentBuildNumber() throws Exception {
		// Throws NumberFormatException when product.build_number is absent or not a whole number.
		return Long.parseLong(PPMUtil.getBuildProperties().getProperty("product.build_number"));
	}
}
