// Stand-in for the maker's Active Directory domain settings: domains in ADSDomainConfiguration, their domain controllers (by priority) in ADSDCConfiguration.
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADSDomainHandler {

    private static Criteria byName(String domainName) {
        return new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false)
                .or(new Criteria(Column.getColumn("ADSDomainConfiguration", "DOMAIN_FLAT_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    /** Domain controllers of the domain, highest priority (lowest PRIORITY_ID) first. */
    public static List<String> getDCList(String domainName) {
        List<String> dcs = new ArrayList<>();
        try {
            JSONObject domain = getDomainDetails(domainName);
            if (domain != null) {
                for (Object dc : (List<?>) domain.get("DC_LIST")) {
                    dcs.add(String.valueOf(dc));
                }
            }
        } catch (Exception e) {
            // an unreadable domain has no known controllers
        }
        return dcs;
    }

    public static String getDefaultDomainName() throws Exception {
        DataObject domains = CommonUtil.getPersistence().get("ADSDomainConfiguration",
                new Criteria(Column.getColumn("ADSDomainConfiguration", "IS_DEFAULT_DOMAIN"), true, QueryConstants.EQUAL));
        return domains.isEmpty() ? null : (String) domains.getFirstRow("ADSDomainConfiguration").get("DOMAIN_NAME");
    }

    public static JSONArray getDomainDetails() throws Exception {
        return toDetails(CommonUtil.getPersistence().get("ADSDomainConfiguration", (Criteria) null));
    }

    public static JSONObject getDomainDetails(String domainName) throws Exception {
        JSONArray details = toDetails(CommonUtil.getPersistence().get("ADSDomainConfiguration", byName(domainName)));
        return details.length() == 0 ? null : details.getJSONObject(0);
    }

    private static JSONArray toDetails(DataObject domains) throws Exception {
        JSONArray details = new JSONArray();
        Iterator<?> it = domains.getRows("ADSDomainConfiguration");
        while (it.hasNext()) {
            JSONObject domain = JSONUtil.rowToJSON((Row) it.next());
            Map<Long, String> dcs = new TreeMap<>();
            DataObject dcRows = CommonUtil.getPersistence().get("ADSDCConfiguration",
                    new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), domain.get("DOMAIN_ID"), QueryConstants.EQUAL));
            Iterator<?> dcIt = dcRows.getRows("ADSDCConfiguration");
            while (dcIt.hasNext()) {
                Row dc = (Row) dcIt.next();
                dcs.put(Long.valueOf(String.valueOf(dc.get("PRIORITY_ID"))), (String) dc.get("DOMAIN_CONTROLLER_NAME"));
            }
            domain.put("DC_LIST", new ArrayList<>(dcs.values()));
            details.put(domain);
        }
        return details;
    }

    /** The stored settings of the domain (credentials, naming context ...) as properties; empty when unknown. */
    public static Properties getDomainCredentialValues(String domainName) throws Exception {
        Properties props = new Properties();
        JSONObject domain = getDomainDetails(domainName);
        if (domain != null) {
            for (String key : domain.keySet()) {
                props.put(key, domain.get(key));
            }
        }
        return props;
    }

    public static boolean addDomainDetails(Properties props) throws Exception {
        Object domainId = CommonUtil.addJSONToTable("ADSDomainConfiguration", "DOMAIN_ID", scalars(props));
        return domainId != null && saveDCs(domainId, props);
    }

    public static boolean updateDomainDetails(Properties props) throws Exception {
        JSONObject domain = getDomainDetails(props.getProperty("DOMAIN_NAME"));
        if (domain == null || !CommonUtil.updateRow("ADSDomainConfiguration", byName(props.getProperty("DOMAIN_NAME")), scalars(props))) {
            return false;
        }
        Object domainId = domain.get("DOMAIN_ID");
        CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSDCConfiguration", "DOMAIN_ID"), domainId, QueryConstants.EQUAL));
        return saveDCs(domainId, props);
    }

    private static JSONObject scalars(Properties props) {
        JSONObject values = new JSONObject();
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String || value instanceof Number || value instanceof Boolean) {
                values.put(entry.getKey().toString(), value);
            }
        }
        return values;
    }

    /** One ADSDCConfiguration row per entry of DOMAIN_CONTROLLER_LIST (Properties with DOMAIN_CONTROLLER_NAME, PRIORITY_ID, MESSAGE). */
    private static boolean saveDCs(Object domainId, Properties props) {
        boolean saved = true;
        for (Object entry : (List<?>) props.get("DOMAIN_CONTROLLER_LIST")) {
            JSONObject dc = new JSONObject();
            for (Map.Entry<Object, Object> value : ((Properties) entry).entrySet()) {
                dc.put(value.getKey().toString(), value.getValue());
            }
            dc.put("DOMAIN_ID", domainId);
            saved &= CommonUtil.addJSONToTable("ADSDCConfiguration", "DOMAIN_ID", dc) != null;
        }
        return saved;
    }
}
