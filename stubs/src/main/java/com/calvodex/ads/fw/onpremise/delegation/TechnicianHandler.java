// Stand-in for the maker's technician management: tells whether a technician signs in with a domain account (AaaLogin.DOMAINNAME other than the product's own).
package com.calvodex.ads.fw.onpremise.delegation;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.util.CommonUtil;

public class TechnicianHandler {

    public static boolean isDomainUser(Long userId) throws Exception {
        DataObject login = CommonUtil.getPersistence().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
        if (login.isEmpty()) {
            return false;
        }
        String domain = (String) login.getFirstRow("AaaLogin").get("DOMAINNAME");
        return domain != null && !domain.isEmpty() && !domain.equals(CommonUtil.getApplicationDomainName());
    }
}
