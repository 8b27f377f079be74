// Stand-in for the maker's persistence migration: the hook asked before the data of a changed data XML file is written.
package com.adventnet.persistence.migration;

public interface DOXMLChangeListener {
    boolean skipXML(String fileToBeUpdated) throws Exception;

    boolean preInvoke(String xmlFileName, XmlChangeNotifyObject notifyObject) throws Exception;
}
