// Stand-in for the maker's persistence framework: reads a data-dictionary XML file (data-dictionary > table > columns,
// primary-key, foreign-keys, unique-keys, indexes) into table definitions.
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionaryParser {
    private DataDictionaryParser() {
    }

    public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
        Element root;
        try (InputStream in = url.openStream()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            root = f.newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new MetaDataException("cannot read the data dictionary " + url, e);
        }
        DataDictionary dd = new DataDictionary(attr(root, "name"), text(root, "description"), null, attr(root, "dc-type"));
        for (Element t : children(root, "table")) {
            TableDefinition td = new TableDefinition();
            String table = attr(t, "name");
            td.setTableName(table);
            td.setDisplayName(table);
            td.setDescription(text(t, "description"));
            td.setModuleName(dd.getName());
            for (Element c : children(t, "column")) {
                ColumnDefinition cd = new ColumnDefinition();
                cd.setTableName(table);
                cd.setColumnName(attr(c, "name"));
                cd.setDataType(text(c, "data-type"));
                String size = text(c, "max-size");
                cd.setMaxLength(size == null ? -1 : Integer.parseInt(size.trim()));
                cd.setNullable(!"false".equalsIgnoreCase(text(c, "nullable")));
                cd.setDefaultValue(text(c, "default-value"));
                if (!children(c, "uniquevalue-generation").isEmpty()) {
                    UniqueValueGeneration uvg = new UniqueValueGeneration();
                    String name = text(c, "generator-name");
                    uvg.setGeneratorName(name != null ? name : table + "." + cd.getColumnName());
                    cd.setUniqueValueGeneration(uvg);
                }
                td.addColumnDefinition(cd);
            }
            for (Element p : children(t, "primary-key")) {
                PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
                pk.setName(attr(p, "name"));
                pk.setTableName(table);
                texts(p, "primary-key-column").forEach(pk::addColumnName);
                td.setPrimaryKey(pk);
            }
            for (Element e : children(t, "foreign-key")) {
                ForeignKeyDefinition fk = new ForeignKeyDefinition();
                fk.setName(attr(e, "name"));
                fk.setSlaveTableName(table);
                fk.setMasterTableName(attr(e, "reference-table-name"));
                fk.getFkColumns().addAll(texts(e, "fk-local-column"));
                fk.getFkRefColumns().addAll(texts(e, "fk-reference-column"));
                fk.setDeleteRule(text(e, "fk-constraints"));
                td.addForeignKey(fk);
            }
            for (Element e : children(t, "unique-key")) {
                UniqueKeyDefinition uk = new UniqueKeyDefinition();
                uk.setName(attr(e, "name"));
                uk.getColumns().addAll(texts(e, "unique-key-column"));
                td.addUniqueKey(uk);
            }
            for (Element e : children(t, "index")) {
                IndexDefinition idx = new IndexDefinition();
                idx.setName(attr(e, "name"));
                idx.getColumns().addAll(texts(e, "index-column"));
                td.addIndex(idx);
            }
            dd.addTableDefinition(td);
        }
        return dd;
    }

    private static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static List<Element> children(Element e, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = e.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    private static List<String> texts(Element e, String tag) {
        List<String> list = new ArrayList<>();
        for (Element c : children(e, tag)) {
            list.add(c.getTextContent().trim());
        }
        return list;
    }

    private static String text(Element e, String tag) {
        List<String> list = texts(e, tag);
        return list.isEmpty() ? null : list.get(0);
    }
}
