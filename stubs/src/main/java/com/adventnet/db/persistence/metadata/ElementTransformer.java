// Stand-in for the maker's metadata layer: reads a data dictionary file through the persistence stand-in's parser.
package com.adventnet.db.persistence.metadata;

import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import java.net.URL;

public class ElementTransformer {
    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        return DataDictionaryParser.getDataDictionary(url);
    }
}
