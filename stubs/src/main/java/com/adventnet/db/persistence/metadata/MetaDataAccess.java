// Stand-in for the maker's metadata layer: loads a data dictionary file into the loaded metadata.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.net.URL;

public class MetaDataAccess {
    public static void loadDataDictionary(URL url, boolean createTables) throws MetaDataException {
        MetaDataUtil.addDataDictionaryConfiguration(DataDictionaryParser.getDataDictionary(url));
    }
}
