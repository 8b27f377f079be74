package com.calvodex.wsmfw.apf.integration.interfaces;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Assigns entities (users, groups ...) of the product to application configurations; the product
 * hands one in per entity through APFIntegrationInterface.getInstanceForEntity.
 */
public interface APFEntityAssignmentInterface {

    /**
     * entityIds are ids of the entity kind this instance was obtained for through
     * getInstanceForEntity.
     */
    void assignEntityDetails(long appConfigId, JSONArray entityIds) throws Exception;

    void unassignEntityDetails(long appConfigId, JSONArray entityIds) throws Exception;

    /** The configurations the entity is assigned to. */
    ArrayList getMappedAppConfigIds(Long entityId) throws Exception;
}
