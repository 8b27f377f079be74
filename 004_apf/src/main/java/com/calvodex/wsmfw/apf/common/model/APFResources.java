/*
 * Maps each resource type to the type name written in responses, read through getResType.
 */
package com.calvodex.wsmfw.apf.common.model;

/**
 * The JSON:API resource types the application framework answers with.
 */
public class APFResources {

    public enum ResourceType {
        APPLICATION("applications"),
        APPLICATION_NAV_LABEL("application-nav-labels"),
        APPLICATION_UI_FIELD("application-ui-fields"),
        APPLICATION_SECTION_FIELD("application-section-fields"),
        APPLICATION_CONFIGURATION("application-configurations"),
        APF_CONNECTIONS("connections"),
        APF_APP_CONNECTION_TYPES("application-connection-types"),
        APF_APP_USERS("application-users");

        private final String resType;

        /**
         * A constant's name() differs from its response name; for example, APF_CONNECTIONS answers
         * as "connections".
         */
        ResourceType(String resType) {
            this.resType = resType;
        }

        public String getResType() {
            return resType;
        }
    }
}
