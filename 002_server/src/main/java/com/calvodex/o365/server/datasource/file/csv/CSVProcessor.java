/*
 * Streams a CSV file row by row: the constructor opens the file and parses the header, hasNext and
 * next walk the remaining records lazily, and releaseResources closes the parser and with it the
 * file. Each call to next turns one record into a JSONObject keyed by header name.
 */
package com.calvodex.o365.server.datasource.file.csv;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;
import org.json.JSONObject;

/**
 * Reads a CSV file whose first line names the columns: its header, then one object per line with
 * the non-empty values of that line.
 */
public class CSVProcessor {

    private static final Logger logger = Logger.getLogger("O365Logger");

    private final CSVParser parser;
    private final Iterator<CSVRecord> records;

    public CSVProcessor(String file) throws IOException {
        this(file, null);
    }

    public CSVProcessor(String file, String encoding) throws IOException {
        Charset charset = encoding == null || encoding.isEmpty() ? StandardCharsets.UTF_8 : Charset.forName(encoding);
        // The BOM stream drops a leading byte order mark, which would otherwise stick to the first
        // header name.
        Reader reader = new InputStreamReader(BOMInputStream.builder().setInputStream(Files.newInputStream(Paths.get(file))).get(), charset);
        // setHeader() with no names takes the column names from the first record, and the skip
        // setting keeps that record out of the results; blank lines are skipped and spaces around
        // values trimmed.
        parser = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).setIgnoreSurroundingSpaces(true).setIgnoreEmptyLines(true).build().parse(reader);
        records = parser.iterator();
    }

    /** Column name to its position. */
    public Map<String, Integer> getHeaderMap() {
        return parser.getHeaderMap();
    }

    public boolean hasNext() {
        return records.hasNext();
    }

    public JSONObject next() {
        CSVRecord record = records.next();
        JSONObject row = new JSONObject();
        for (Map.Entry<String, String> column : record.toMap().entrySet()) {
            // Empty values are left out, so a line a,,c under headers x,y,z gives {x:a, z:c}.
            if (column.getValue() != null && !column.getValue().isEmpty()) {
                row.put(column.getKey(), column.getValue());
            }
        }
        return row;
    }

    public void releaseResources() {
        // A failure to close is logged, not thrown, so callers of close need no error handling.
        try {
            parser.close();
        } catch (IOException e) {
            logger.log(Level.INFO, "CSVProcessor -> releaseResources", e);
        }
    }
}
