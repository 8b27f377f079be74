// Stand-in for the maker's persistence framework: reads a data XML file (one element per row, named after its table, columns as attributes) into a DataObject.
package com.adventnet.persistence.xml;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Xml2DoConverter {

    public static DataObject transform(String filePath) throws DataAccessException, IOException, SAXException, ParserConfigurationException {
        return transform(new File(filePath).toURI().toURL());
    }

    public static DataObject transform(URL url) throws DataAccessException, IOException, SAXException, ParserConfigurationException {
        return transform(url, false, null);
    }

    /** With resolvePatterns, an attribute value that is a key of patternVsValue is replaced by its generated value. */
    public static DataObject transform(URL url, boolean resolvePatterns, Map patternVsValue) throws DataAccessException, IOException, SAXException, ParserConfigurationException {
        Document doc;
        try (InputStream in = url.openStream()) {
            doc = SecurityUtil.createDocumentBuilder(false, false, null).parse(in);
        }
        DataObject dataObject = new WritableDataObject();
        NodeList rows = doc.getDocumentElement().getChildNodes();
        for (int i = 0; i < rows.getLength(); i++) {
            Node node = rows.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            Element element = (Element) node;
            Row row = new Row(element.getTagName());
            NamedNodeMap attributes = element.getAttributes();
            for (int j = 0; j < attributes.getLength(); j++) {
                Node attribute = attributes.item(j);
                Object value = attribute.getNodeValue();
                if (resolvePatterns && patternVsValue != null && patternVsValue.containsKey(value)) {
                    value = patternVsValue.get(value);
                }
                row.set(attribute.getNodeName(), value);
            }
            dataObject.addRow(row);
        }
        return dataObject;
    }

    /** The generated values recorded for the patterns of one configuration file (table UVHValues). */
    public static Map<String, Object> getPatternVsValue(Long fileId) throws Exception {
        Map<String, Object> patternVsValue = new HashMap<>();
        DataObject values = DataAccess.get("UVHValues", new Criteria(Column.getColumn("UVHValues", "FILEID"), fileId, QueryConstants.EQUAL));
        Iterator<?> it = values.getRows("UVHValues");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            patternVsValue.put(String.valueOf(row.get("PATTERN")), row.get("GENVALUES"));
        }
        return patternVsValue;
    }
}
