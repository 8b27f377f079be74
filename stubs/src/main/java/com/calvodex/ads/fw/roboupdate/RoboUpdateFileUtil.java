// Stand-in for the maker's RoboUpdate (automatic update) files: the RUM parameters and the mail settings, JSON files under server.home/conf/roboupdate.
package com.calvodex.ads.fw.roboupdate;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.json.JSONObject;

public class RoboUpdateFileUtil {

    private static Path file(String name) {
        return Paths.get(System.getProperty("server.home", "."), "conf", "roboupdate", name);
    }

    private static JSONObject read(Path path) throws IOException {
        return Files.exists(path) ? new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8)) : null;
    }

    private static void write(Path path, JSONObject json) throws IOException {
        Files.createDirectories(path.getParent());
        Files.write(path, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static JSONObject getRUMParamsFromFile() throws IOException {
        JSONObject params = read(file("rum_params.json"));
        return params == null ? new JSONObject() : params;
    }

    public static void updateRUMParamsToFile(JSONObject params) throws IOException {
        write(file("rum_params.json"), params);
    }

    public static JSONObject getMailSettingsFromFile() throws IOException {
        return read(file("mail_settings.json"));
    }

    /** Writes the default mail settings: mail goes through the product's own SMTP settings. */
    public static void setMailSettingsToFile() throws IOException {
        write(file("mail_settings.json"), new JSONObject().put("MAIL_HANDLER", "SMTP"));
    }
}
