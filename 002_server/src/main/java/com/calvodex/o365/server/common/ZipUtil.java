/*
 * Builds one zip with zip4j: the password decides both the encryption parameters and which ZipFile
 * constructor is used, then all files are added, the archive is closed and the given File is
 * returned.
 */
package com.calvodex.o365.server.common;

import java.io.File;
import java.util.ArrayList;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

/**
 * Zips report files, password protected (AES-256) when a password is given.
 */
public class ZipUtil {

	public static File makeZip(File zip, ArrayList<File> files, String password) throws Exception {
		ZipParameters parameters = new ZipParameters();
		ZipFile zipFile;
		// A null password and an empty one both give an unencrypted zip.
		if (password != null && !password.isEmpty()) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(EncryptionMethod.AES);
			parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
			zipFile = new ZipFile(zip, password.toCharArray());
		} else {
			zipFile = new ZipFile(zip);
		}
		zipFile.addFiles(new ArrayList<>(files), parameters);
		// Closing the ZipFile releases its handle on the archive before the File is returned.
		zipFile.close();
		return zip;
	}
}
