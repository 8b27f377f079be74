// Stand-in for the maker's update installer: reads a service pack's inf.xml (<Update productVersion="..."><Context name="..."><FileGroup><File name="..."/></FileGroup></Context></Update>) into XmlData.
package com.adventnet.tools.update;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlParser {
    private static final Logger LOGGER = Logger.getLogger(XmlParser.class.getName());
    private final XmlData xmlData = new XmlData();

    public XmlParser(String infXmlPath) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Element root = factory.newDocumentBuilder().parse(new File(infXmlPath)).getDocumentElement();
            xmlData.setProductVersion(root.getAttribute("productVersion"));
            NodeList contexts = root.getElementsByTagName("Context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                UpdateData updateData = new UpdateData();
                NodeList groups = context.getElementsByTagName("FileGroup");
                for (int j = 0; j < groups.getLength(); j++) {
                    FileGroup group = new FileGroup();
                    NodeList files = ((Element) groups.item(j)).getElementsByTagName("File");
                    for (int k = 0; k < files.getLength(); k++) {
                        group.getFileNameVector().add(((Element) files.item(k)).getAttribute("name"));
                    }
                    updateData.getContextVector().add(group);
                }
                xmlData.getContextTable().put(context.getAttribute("name"), updateData);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Unable to parse " + infXmlPath, e);
        }
    }

    public XmlData getXmlData() {
        return xmlData;
    }
}
