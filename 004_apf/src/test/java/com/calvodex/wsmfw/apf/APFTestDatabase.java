package com.calvodex.wsmfw.apf;

import com.adventnet.db.api.RelationalAPI;
import com.calvodex.wsmfw.apf.integration.impl.APFAbstractIntegrationImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;

import org.json.JSONObject;

/**
 * An in-memory database for a test class, with the APF schema and the framework (ADS) tables the APF
 * code reads, which the running program gets from the product schema of 002_server.
 */
public class APFTestDatabase {

    /** What the host program hands in as APF_APPLICATIONS. */
    public static class Integration extends APFAbstractIntegrationImpl {
        public Long getDirectoryId() {
            return 1L;
        }

        @Override
        public JSONObject getAMURLKeys(Long appConfigId) {
            return new JSONObject();
        }
    }

    private static final String[] PRODUCT_TABLES = {"ADSAuthCredentials", "ADSAuthCredentialTypes", "ADSAuthCredentialData", "ADSOAuthStates", "ADSEndpoints"};

    public static void open(String name) throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
        // so the tables survive between connections. The name gives each test class its own
        // database.
        System.setProperty("o365.db.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1;MODE=PostgreSQL;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        // The first path works when tests run from the module directory; the fallback works when
        // they run from the project root.
        Path productSchema = Paths.get("..", "002_server", "src", "main", "resources", "db", "schema.sql");
        if (!Files.exists(productSchema)) {
            productSchema = Paths.get("002_server", "src", "main", "resources", "db", "schema.sql");
        }
        String ddl = new String(Files.readAllBytes(productSchema), StandardCharsets.UTF_8);
        try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement st = connection.createStatement()) {
            for (String table : PRODUCT_TABLES) {
                // Each table's DDL runs from "CREATE TABLE name (" to the first ");" after it. A
                // table absent from the file makes indexOf return -1 and substring fail. IF NOT
                // EXISTS lets open run again with the same name.
                int start = ddl.indexOf("CREATE TABLE " + table + " (");
                st.execute(ddl.substring(start, ddl.indexOf(");", start) + 1).replace("CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
            }
        }
    }
}
