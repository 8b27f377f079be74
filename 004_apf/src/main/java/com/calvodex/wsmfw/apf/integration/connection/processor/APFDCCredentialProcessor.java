/*
 * Adds data-center-specific properties to a credential object after base preprocessing. When
 * TOP_LEVEL_DOMAIN or DATA_CENTER is present, it loads a YAML file named after the application
 * found through APP_ID, from a DataCenter folder under the product home. It picks the top-level
 * section named by that value and copies each of its entries into the credential object, replacing
 * keys of the same name. Any error is logged, and the object is returned without those entries.
 */
package com.calvodex.wsmfw.apf.integration.connection.processor;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.common.credentials.BaseCredential;
import com.calvodex.ads.fw.common.util.ObjectFactory;
import com.calvodex.wsmfw.apf.integration.handler.APFAppHandler;
import com.calvodex.wsmfw.apf.integration.interfaces.APFIntegrationInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;
import org.yaml.snakeyaml.Yaml;

 public class APFDCCredentialProcessor extends APFBaseCredentialProcessor {
    private static final Logger LOGGER = Logger.getLogger(APFDCCredentialProcessor.class.getName());

    private static final String TOP_LEVEL_DOMAIN = "TOP_LEVEL_DOMAIN";

    private static final String DATA_CENTER = "DATA_CENTER";

    /**
     * Key given to ObjectFactory to obtain the APFIntegrationInterface implementation that
     * supplies the product home directory.
     */
    private static final String APF_APPLICATIONS = "APF_APPLICATIONS";

    public APFDCCredentialProcessor(Row appAuthCredentialTypeRow) {
        super(appAuthCredentialTypeRow);
    }

    @Override
    public JSONObject preProcess(BaseCredential credential, JSONObject credentialObject) {
        // The credential argument is not used; only the JSON object is processed.
        return preProcess(credentialObject);
    }

    @Override
    public JSONObject preProcess(JSONObject credentialObject) {
        credentialObject = super.preProcess(credentialObject);
        try {
            if(credentialObject.has(TOP_LEVEL_DOMAIN) || credentialObject.has(DATA_CENTER)) {
                JSONObject dataCentersObject = getJSONFile(credentialObject);
                // TOP_LEVEL_DOMAIN wins when both are set; if only DATA_CENTER is present, as with
                // {"DATA_CENTER":"eu"}, the section "eu" is used. A missing or non-object section
                // throws JSONException, which is caught below.
                JSONObject userDataCenterProps = dataCentersObject.getJSONObject(credentialObject.optString(TOP_LEVEL_DOMAIN, credentialObject.optString(DATA_CENTER)));
                for (String key : userDataCenterProps.keySet())
                {
                    credentialObject.put(key, userDataCenterProps.get(key));
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while setting Data Center details :: ", e);
        }
        return credentialObject;
    }
    
    protected JSONObject getJSONFile(JSONObject credentialObject) throws Exception {
        APFIntegrationInterface applicationsImpl = (APFIntegrationInterface)ObjectFactory.getInstance().getImpl(APF_APPLICATIONS, new boolean[0]);
        // APP_ID must be present and numeric, or getLong throws and preProcess logs the error.
        String fileName = APFAppHandler.getAppName(credentialObject.getLong("APP_ID"));
        String dcFilePath = applicationsImpl.getProductHome()+java.io.File.separator+"conf"+java.io.File.separator+"adsf"+java.io.File.separator+"common"+java.io.File.separator+"appfw"+java.io.File.separator+"applications"+java.io.File.separator+"credentials"+java.io.File.separator+"DataCenter";
        File dataCenterYAMLFile = new File(dcFilePath+File.separator+fileName+".yaml");
        JSONObject yamlJSON = new JSONObject();
        // A missing file throws FileNotFoundException out to preProcess; try-with-resources closes
        // the stream after loading.
        try(InputStream inputStream = new FileInputStream(dataCenterYAMLFile)){
            Yaml yaml = new Yaml();
            Map<String, Object> yamlData = yaml.load(inputStream);
            yamlJSON = new JSONObject(yamlData);
        }
        return yamlJSON;
    }
}
