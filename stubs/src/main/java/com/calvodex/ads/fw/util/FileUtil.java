// Stand-in for the maker's file utilities: the files uploaded under one form field, saved to temporary files.
package com.calvodex.ads.fw.util;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileUtil {

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    /** One {"FILE": File, "FILE_NAME": name} per file uploaded under fieldName; empty when the request has none. */
    public static JSONArray getFilesFromRequest(HttpServletRequest request, String fieldName) {
        JSONArray files = new JSONArray();
        try {
            String contentType = request.getContentType();
            if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
                return files;
            }
            for (Part part : request.getParts()) {
                String fileName = part.getSubmittedFileName();
                if (!fieldName.equals(part.getName()) || fileName == null || fileName.isEmpty()) {
                    continue;
                }
                fileName = new File(fileName).getName();
                File file = File.createTempFile("upload", "_" + fileName);
                file.deleteOnExit();
                try (InputStream in = part.getInputStream()) {
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                files.put(new JSONObject().put("FILE", file).put("FILE_NAME", fileName));
            }
        } catch (Exception e) {
            LOGGER.log(Level.INFO, "Exception while reading the uploaded files of " + fieldName, e);
        }
        return files;
    }
}
