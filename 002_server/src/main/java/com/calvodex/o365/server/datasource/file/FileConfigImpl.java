/*
 * Serves a file data source: getConfiguration layers the O365FileDataSource row over the common
 * configuration, and getDataReader opens the file named by FILE_URL through a CSVProcessor and
 * wraps it as a DataSourceReader whose calls pass straight through to the processor.
 */
package com.calvodex.o365.server.datasource.file;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.datasource.DataSourceConfigImpl;
import com.calvodex.o365.server.datasource.DataSourceReader;
import com.calvodex.o365.server.datasource.file.csv.CSVProcessor;
import com.calvodex.o365.server.db.DBUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONObject;

/**
 * A CSV file as a data source: O365FileDataSource holds its sample and default files and its
 * headers; the reader reads the file the task was given (FILE_URL).
 */
public class FileConfigImpl extends DataSourceConfigImpl {

    public FileConfigImpl() {
    }

    public FileConfigImpl(ADSResourceBundle rb) {
        super(rb);
    }

    @Override
    public JSONObject getConfiguration(DataObject configDO) throws Exception {
        JSONObject configuration = super.getConfiguration(configDO);
        if (configDO.containsTable("O365FileDataSource")) {
            DBUtil.rowToJson(configDO.getFirstRow("O365FileDataSource"), configuration);
        }
        return configuration;
    }

    @Override
    public DataSourceReader getDataReader(JSONObject configuration) throws Exception {
        // The file is opened here, not on the first hasNext, so a missing file or an unknown
        // FILE_ENCODING fails from getDataReader itself. An absent FILE_ENCODING means UTF-8. The
        // caller must call close to release the file.
        final CSVProcessor processor = new CSVProcessor(configuration.getString("FILE_URL"), configuration.optString("FILE_ENCODING", null));
        return new DataSourceReader() {
            @Override
            public boolean hasNext() {
                return processor.hasNext();
            }

            @Override
            public JSONObject next() {
                return processor.next();
            }

            @Override
            public Map<String, Object> nextAsMap() {
                return processor.next().toMap();
            }

            @Override
            public void close() {
                processor.releaseResources();
            }

            @Override
            public Collection<String> getPermittedParams() {
                // The header names are copied into a new list, so a caller changing it does not
                // touch the parser's header map.
                return new ArrayList<>(processor.getHeaderMap().keySet());
            }
        };
    }
}
