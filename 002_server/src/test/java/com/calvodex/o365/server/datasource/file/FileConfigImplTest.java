package com.calvodex.o365.server.datasource.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.calvodex.o365.server.datasource.DataSourceReader;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A task's CSV file read as its data source. */
class FileConfigImplTest {

    @Test
    void readsEachLineAsOneObjectWithItsHeaders(@TempDir Path dir) throws Exception {
        Path csv = dir.resolve("users.csv");
        Files.write(csv, "\uFEFFUserPrincipalName,DisplayName,Department\nann@contoso.com,Ann,\"Sales, East\"\nbob@contoso.com,Bob,\n".getBytes(StandardCharsets.UTF_8));
        DataSourceReader reader = new FileConfigImpl().getDataReader(new JSONObject().put("FILE_URL", csv.toString()));
        List<JSONObject> rows = new ArrayList<>();
        while (reader.hasNext()) {
            rows.add(reader.next());
        }
        reader.close();
        assertEquals(List.of("UserPrincipalName", "DisplayName", "Department"), new ArrayList<>(reader.getPermittedParams()));
        assertEquals(2, rows.size());
        assertEquals("Sales, East", rows.get(0).getString("Department"));
        assertFalse(rows.get(1).has("Department"), "an empty cell sets nothing");
    }
}
