package com.calvodex.o365.server.export;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.o365.server.admin.ProductHandler;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Layout helpers of the document exports.
 */
public class JRDesignUtil {

    private static final Logger logger = Logger.getLogger("O365Logger");

    /** The logo for the user's exports: the reports logo chosen in personalize, else the uploaded product logo, else null. */
    public static String getLogoPath(Long userId) {
        String webapp = ProductHandler.INSTALL_LOCATION + ProductHandler.getRelativeWebappDirectory();
        try {
            DataObject settings = DataAccess.get("O365PersonalizeSettings", new Criteria(Column.getColumn("O365PersonalizeSettings", "USER_ID"), userId, QueryConstants.EQUAL));
            Object reportsLogo = settings.isEmpty() ? null : settings.getFirstValue("O365PersonalizeSettings", "REPORTS_LOGO_PATH");
            if (reportsLogo != null && new File(webapp + reportsLogo).isFile()) {
                return new File(webapp + reportsLogo).getPath();
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        File productLogo = new File(webapp + "images" + File.separator + "uploaded" + File.separator + "PRODUCT_LOGO.png");
        return productLogo.isFile() ? productLogo.getPath() : null;
    }
}
