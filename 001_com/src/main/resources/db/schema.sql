-- Tables that only the code of 001_com names. Loaded into an empty H2 database (PostgreSQL
-- mode) on a cold start.

CREATE TABLE ADSCentralizedSettings (
    SINGLE_CONSOLE VARCHAR
);

CREATE TABLE ADSFeatures (
    FEATURE_NAME VARCHAR,
    IS_ENABLED BOOLEAN
);

CREATE TABLE ADSMailSettings (
    SERVER_NAME VARCHAR
);

CREATE TABLE ConfFile (
    FILEID BIGINT,
    URL VARCHAR
);

-- Only its presence is read: the update processors take a database without it for an empty one.
CREATE TABLE SeqGenState ();

CREATE TABLE DBCredentialsAudit (
    PASSWORD VARCHAR,
    USERNAME VARCHAR
);

CREATE TABLE DominantTableConfig ();

CREATE TABLE O365PPMUpgradeDetails (
    IS_SUCCESS BOOLEAN,
    TO_BUILD INTEGER,
    UPDATED_BUILD INTEGER,
    UPDATED_TIME BIGINT,
    UPGRADE_TYPE INTEGER
);

CREATE TABLE SB_Applications (
    APPL_ID BIGINT,
    APPL_DESC VARCHAR,
    APPL_NAME VARCHAR,
    DC_TYPE VARCHAR,
    TEMPLATE_META_HANDLER VARCHAR
);

CREATE TABLE ServerStatus (
    STATUS INTEGER
);
