// Stand-in for the maker's persistence migration: the default data-XML hook; every file is applied, and a diff with no changes is not written.
package com.adventnet.persistence.migration;

public class DefaultDOXMLChangeListener implements DOXMLChangeListener {
    @Override
    public boolean skipXML(String fileToBeUpdated) throws Exception {
        return false;
    }

    @Override
    public boolean preInvoke(String xmlFileName, XmlChangeNotifyObject notifyObject) throws Exception {
        return notifyObject.getXMLDiffDO() != null;
    }
}
