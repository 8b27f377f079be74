// Stand-in for the maker's framework database access: the persistence and relational API handles.
package com.calvodex.ads.fw.common.db;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Persistence;
import com.calvodex.ads.fw.util.CommonUtil;

public class DBHandler {

    public static Persistence getPersistenceLiteObject() {
        return CommonUtil.getPersistenceLite();
    }

    public static RelationalAPI getRelationalAPI() {
        return RelationalAPI.getInstance();
    }
}
