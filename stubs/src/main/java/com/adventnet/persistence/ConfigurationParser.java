// Stand-in for the maker's persistence framework: reads a persistence configuration file (<configuration name="k" value="v"/>, or <configuration name="mssql"><property name="k" value="v"/></configuration>), with the customer configuration file (the customer.config system property) laid over it, and writes changed values into the customer configuration file.
package com.adventnet.persistence;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigurationParser {
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Properties> props = new HashMap<>();

    public ConfigurationParser(String fileName) throws Exception {
        read(new File(fileName));
        String customer = System.getProperty("customer.config");
        if (customer != null && !new File(customer).getAbsoluteFile().equals(new File(fileName).getAbsoluteFile())) {
            read(new File(customer));
        }
    }

    private void read(File file) throws Exception {
        if (!file.exists()) {
            return;
        }
        NodeList configurations = builder().parse(file).getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++) {
            Element conf = (Element) configurations.item(i);
            NodeList properties = conf.getElementsByTagName("property");
            if (properties.getLength() == 0) {
                values.put(conf.getAttribute("name"), conf.getAttribute("value"));
            }
            for (int j = 0; j < properties.getLength(); j++) {
                Element property = (Element) properties.item(j);
                props.computeIfAbsent(conf.getAttribute("name"), k -> new Properties()).setProperty(property.getAttribute("name"), property.getAttribute("value"));
            }
        }
    }

    private static DocumentBuilder builder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder();
    }

    public String getConfigurationValue(String name) {
        return values.get(name);
    }

    public Properties getConfigurationProps(String name) {
        return props.getOrDefault(name, new Properties());
    }

    /** Sets the given values and property groups in the customer configuration file, creating it when missing. */
    public static void writeExtendedPersistenceConfFile(Map<String, String> confValues, Map<String, Properties> confProps,
                                                        Object unusedA, Object unusedB) throws Exception {
        File file = new File(System.getProperty("customer.config"));
        Document doc;
        if (file.exists()) {
            doc = builder().parse(file);
        } else {
            doc = builder().newDocument();
            doc.appendChild(doc.createElement("persistence-configurations"));
        }
        Element root = doc.getDocumentElement();
        if (confValues != null) {
            for (Map.Entry<String, String> e : confValues.entrySet()) {
                configuration(doc, root, e.getKey()).setAttribute("value", e.getValue());
            }
        }
        if (confProps != null) {
            for (Map.Entry<String, Properties> e : confProps.entrySet()) {
                Element conf = configuration(doc, root, e.getKey());
                for (String key : e.getValue().stringPropertyNames()) {
                    Element property = null;
                    NodeList existing = conf.getElementsByTagName("property");
                    for (int i = 0; i < existing.getLength() && property == null; i++) {
                        property = key.equals(((Element) existing.item(i)).getAttribute("name")) ? (Element) existing.item(i) : null;
                    }
                    if (property == null) {
                        property = doc.createElement("property");
                        property.setAttribute("name", key);
                        conf.appendChild(property);
                    }
                    property.setAttribute("value", e.getValue().getProperty(key));
                }
            }
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
    }

    private static Element configuration(Document doc, Element root, String name) {
        NodeList configurations = root.getElementsByTagName("configuration");
        for (int i = 0; i < configurations.getLength(); i++) {
            if (name.equals(((Element) configurations.item(i)).getAttribute("name"))) {
                return (Element) configurations.item(i);
            }
        }
        Element conf = doc.createElement("configuration");
        conf.setAttribute("name", name);
        root.appendChild(conf);
        return conf;
    }
}
