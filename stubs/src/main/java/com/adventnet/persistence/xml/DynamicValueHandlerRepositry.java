// Stand-in for the maker's persistence XML layer: the registry of dynamic value handlers (<dynamic-value-handler table="" column="" class=""/> elements of dynamic-value-handlers.xml files).
package com.adventnet.persistence.xml;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DynamicValueHandlerRepositry {
    private static final Map<String, String> HANDLERS = new ConcurrentHashMap<>();

    public void parse(URL url) throws Exception {
        if (url == null) {
            return;
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList handlers = factory.newDocumentBuilder().parse(url.openStream()).getElementsByTagName("dynamic-value-handler");
        for (int i = 0; i < handlers.getLength(); i++) {
            Element handler = (Element) handlers.item(i);
            HANDLERS.put(handler.getAttribute("table") + "." + handler.getAttribute("column"), handler.getAttribute("class"));
        }
    }
}
