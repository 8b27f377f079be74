// Stand-in for the maker's persistence migration: what a data-XML hook sees: the rows now in the database for the file, and the changes (diff) that will be written.
package com.adventnet.persistence.migration;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;

public class XmlChangeNotifyObject {
    private final DataObject existingXMLDO;
    private WritableDataObject xmlDiffDO;

    public XmlChangeNotifyObject(DataObject existingXMLDO, WritableDataObject xmlDiffDO) {
        this.existingXMLDO = existingXMLDO;
        this.xmlDiffDO = xmlDiffDO;
    }

    public DataObject getExistingXMLDO() {
        return existingXMLDO;
    }

    public DataObject getXMLDiffDO() {
        return xmlDiffDO;
    }

    public void setXMLDiffDO(WritableDataObject diff) {
        xmlDiffDO = diff;
    }
}
