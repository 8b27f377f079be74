package com.calvodex.o365.server.datasource;

import java.util.logging.Logger;

/**
 * The kinds of data source a task or an automation reads its objects from, as
 * O365DataSourceConfig.DATA_SOURCE_TYPE numbers them.
 */
public class DataSourceConstants {

    public static final Logger logger = Logger.getLogger("O365Logger");

    /**
     * These numbers are what O365DataSourceConfig.DATA_SOURCE_TYPE stores, so renumbering one
     * makes saved rows read as another kind.
     */
    public enum DataSourceType {
        CSV(1), REPORT(2), DB(3);

        private final int dataSourceType;

        DataSourceType(int dataSourceType) {
            this.dataSourceType = dataSourceType;
        }

        public int getDataSourceType() {
            return dataSourceType;
        }

        /**
         * Any other number, such as 0, throws instead of returning null.
         */
        public static DataSourceType getDataSource(int dataSourceType) {
            for (DataSourceType type : values()) {
                if (type.dataSourceType == dataSourceType) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown data source type " + dataSourceType);
        }
    }
}
