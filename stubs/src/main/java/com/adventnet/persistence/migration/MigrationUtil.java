// Stand-in for the maker's persistence migration: applies the differences between two sets of data dictionaries (new tables, new and dropped columns, dropped tables) and between two versions of data XML files (rows added, changed, removed), asking the listeners first; the changes go through the persistence stand-in.
package com.adventnet.persistence.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.FileGroup;
import com.adventnet.tools.update.UpdateData;
import com.adventnet.tools.update.UpdateManagerUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MigrationUtil {
    private static final Logger LOGGER = Logger.getLogger(MigrationUtil.class.getName());

    private static NodeList elements(URL url, String tag) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(url.openStream()).getElementsByTagName(tag);
    }

    /** Table name to [module name, table definition] of every table of the given dictionaries. */
    private static Map<String, Object[]> tables(URL[] dds) throws Exception {
        Map<String, Object[]> tables = new LinkedHashMap<>();
        for (URL url : dds) {
            DataDictionary dd = DataDictionaryParser.getDataDictionary(url);
            NodeList tableElements = elements(url, "table");
            for (int i = 0; i < tableElements.getLength(); i++) {
                String name = ((Element) tableElements.item(i)).getAttribute("name");
                tables.put(name.toLowerCase(), new Object[] {dd.getName(), dd.getTableDefinitionByName(name)});
            }
        }
        return tables;
    }

    public static void applyDDLChanges(DataDictionariesInfo info, DDChangeListener listener) throws Exception {
        LOGGER.info("Applying schema changes: " + info);
        Map<String, Object[]> oldTables = tables(info.getOldDDs());
        Map<String, Object[]> newTables = tables(info.getNewDDs());
        for (Map.Entry<String, Object[]> entry : newTables.entrySet()) {
            TableDefinition td = (TableDefinition) entry.getValue()[1];
            Object[] old = oldTables.get(entry.getKey());
            if (old == null) {
                if (listener.preInvokeForCreateTable(td)) {
                    CommonUtil.getPersistence().createTable((String) entry.getValue()[0], td);
                    listener.postInvokeForCreateTable(td);
                }
                continue;
            }
            List<String> oldColumns = new ArrayList<>();
            for (Object column : ((TableDefinition) old[1]).getColumnNames()) {
                oldColumns.add(String.valueOf(column).toLowerCase());
            }
            List<String> newColumns = new ArrayList<>();
            for (Object column : td.getColumnNames()) {
                newColumns.add(String.valueOf(column).toLowerCase());
                if (!oldColumns.contains(String.valueOf(column).toLowerCase())) {
                    AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
                    atq.addColumn(td.getColumnDefinitionByName(String.valueOf(column)));
                    if (listener.preInvokeForAlterTable(atq)) {
                        DataAccess.alterTable(atq);
                        listener.postInvokeForAlterTable(atq);
                    }
                }
            }
            for (Object column : ((TableDefinition) old[1]).getColumnNames()) {
                if (!newColumns.contains(String.valueOf(column).toLowerCase())) {
                    RelationalAPI.getInstance().execute("ALTER TABLE \"" + td.getTableName().replace("\"", "\"\"") + "\" DROP COLUMN IF EXISTS \""
                            + String.valueOf(column).replace("\"", "\"\"") + "\"");
                    LOGGER.info("Dropped column " + column + " of " + td.getTableName());
                }
            }
        }
        for (Map.Entry<String, Object[]> entry : oldTables.entrySet()) {
            TableDefinition td = (TableDefinition) entry.getValue()[1];
            if (!newTables.containsKey(entry.getKey()) && listener.preInvokeForDropTable(td)) {
                RelationalAPI.getInstance().execute("DROP TABLE IF EXISTS \"" + td.getTableName().replace("\"", "\"\"") + "\"");
                LOGGER.info("Dropped table " + td.getTableName());
            }
        }
    }

    public static void applyMetaDDChanges(String oldJar, String newJar, DDChangeListener listener, boolean isInstall) throws Exception {
        URL oldDD = new URL("jar:file:" + oldJar + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
        URL newDD = new URL("jar:file:" + newJar + "!/com/adventnet/db/persistence/metadata/conf/meta-dd.xml");
        applyDDLChanges(isInstall ? new DataDictionariesInfo(new URL[] {oldDD}, new URL[] {newDD})
                : new DataDictionariesInfo(new URL[] {newDD}, new URL[] {oldDD}), listener);
    }

    public static void applyExtendedDDChanges(DDChangeListener listener, boolean ignoreMaxSizeReduction) throws Exception {
        DataDictionariesInfo info = ExtendedDDAggregator.getDataDictionariesInfo();
        if (ignoreMaxSizeReduction) {
            info.ignoreMaxSizeReductionOnRevert();
        }
        applyDDLChanges(info, listener);
    }

    /** The data XML files that a module's conf-files.xml lists (ConfFile URL="..."), relative to the conf folder. */
    private static List<String> confFiles(File confFilesXml) throws Exception {
        List<String> files = new ArrayList<>();
        if (confFilesXml.exists()) {
            NodeList confFiles = elements(confFilesXml.toURI().toURL(), "ConfFile");
            for (int i = 0; i < confFiles.getLength(); i++) {
                files.add(((Element) confFiles.item(i)).getAttribute("URL"));
            }
        }
        return files;
    }

    /** Writes the difference from the rows of oldFile (none when null or missing) to those of newFile (none when null). */
    private static void applyFile(String name, File oldFile, File newFile, DOXMLChangeListener listener) throws Exception {
        if (listener.skipXML(name)) {
            LOGGER.info("Skipping " + name);
            return;
        }
        DataObject oldDO = oldFile != null && oldFile.exists() ? Xml2DoConverter.transform(oldFile.toURI().toURL()) : new WritableDataObject();
        DataObject newDO = newFile != null && newFile.exists() ? Xml2DoConverter.transform(newFile.toURI().toURL()) : new WritableDataObject();
        XmlChangeNotifyObject notifyObject = new XmlChangeNotifyObject(oldDO, (WritableDataObject) oldDO.diff(newDO));
        if (listener.preInvoke(name, notifyObject)) {
            DataAccess.update(notifyObject.getXMLDiffDO());
        }
    }

    /** Whether the pack being applied ships the file (a path under the home). */
    private static boolean shipped(String name) {
        for (UpdateData context : UpdateManagerUtil.getXmlData().getContextTable().values()) {
            for (FileGroup group : context.getContextVector()) {
                if (group.getFileNameVector().contains(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void applyModule(String fromModuleDir, String toModuleDir, String listingDir, DOXMLChangeListener listener) throws Exception {
        Path from = fromModuleDir == null ? null : Paths.get(fromModuleDir).getParent();
        Path to = toModuleDir == null ? null : Paths.get(toModuleDir).getParent();
        for (String url : confFiles(Paths.get(listingDir, "conf-files.xml").toFile())) {
            // a file with no backup copy that the pack does not ship is one the pack left as it was
            if (from != null && to != null && !(Files.exists(from.resolve(url)) && Files.exists(to.resolve(url))) && !shipped("conf/" + url)) {
                continue;
            }
            applyFile(url, from == null ? null : from.resolve(url).toFile(), to == null ? null : to.resolve(url).toFile(), listener);
        }
    }

    public static void populateDOXMLFiles(File confFilesXml, String moduleName, DOXMLChangeListener listener) throws Exception {
        applyModule(null, confFilesXml.getParent(), confFilesXml.getParent(), listener);
    }

    public static void applyDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        applyModule(backupModuleDir, existingModuleDir, existingModuleDir, listener);
    }

    public static void revertDOChanges(String backupModuleDir, String existingModuleDir, DOXMLChangeListener listener) throws Exception {
        applyModule(existingModuleDir, backupModuleDir, backupModuleDir, listener);
    }

    /** Deletes the rows of a module's data XML files: those of the backup copy on install (the module was removed), of the current copy on revert. */
    public static void removeDOXMLFiles(String existingModuleDir, String backupModuleDir, DOXMLChangeListener listener, boolean isInstall) throws Exception {
        String dir = isInstall ? backupModuleDir : existingModuleDir;
        applyModule(dir, null, dir, listener);
    }
}
