// Stand-in for the maker's persistence clean-up of generated-value records: removes UVHValues rows that repeat a (FILEID, GENVALUES) pair, which is what its unique key allows, and records the step as done.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.update.state.StateKeeper;

public class UVHValuesCleanUp {
    public static void recreateUK() throws Exception {
        if (UpdateManagerUtil.isDBHasTables("UVHValues")) {
            // Among rows sharing FILEID and GENVALUES, the one with the lowest _ROWID_ is kept and
            // the rest are deleted.
            RelationalAPI.getInstance().execute("DELETE FROM UVHValues u WHERE EXISTS (SELECT 1 FROM UVHValues v WHERE v.FILEID = u.FILEID AND v.GENVALUES = u.GENVALUES AND v._ROWID_ < u._ROWID_)");
        }
        // The step is recorded even when the table is absent.
        StateKeeper.set("RECREATE_UK_FOR_UVHVALUES");
    }
}
