-- The performance counters that ProductStatistics prints and PerformanceUtil samples: CPU and memory
-- of the product's JVM and of Elasticsearch.
INSERT INTO FwPerfCounterCategories (CATEGORY_NAME) VALUES ('JVM');
INSERT INTO FwPerfCounterCategories (CATEGORY_NAME) VALUES ('ES');
INSERT INTO FwPerfCounterAttributes (ATTRIBUTE_NAME) VALUES ('CPU_USAGE');
INSERT INTO FwPerfCounterAttributes (ATTRIBUTE_NAME) VALUES ('MEMORY_USAGE');
INSERT INTO FwPerfCounterCategoryAttributeMapping (CATEGORY_ID, ATTRIBUTE_ID) SELECT CATEGORY_ID, ATTRIBUTE_ID FROM FwPerfCounterCategories, FwPerfCounterAttributes;
