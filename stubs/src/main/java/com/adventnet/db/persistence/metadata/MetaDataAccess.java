// Stand-in for the maker's metadata layer: loads a data dictionary file into the loaded metadata (a dictionary this build does not ship, a null URL, adds nothing).
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.net.URL;

public class MetaDataAccess {
    public static void loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        if (url != null) {
            MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
        }
    }
}
