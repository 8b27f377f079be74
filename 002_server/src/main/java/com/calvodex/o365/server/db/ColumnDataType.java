/*
 * Gives each column kind a fixed integer code, maps codes back to constants, and sorts codes into
 * bands by comparing them with the codes of boundary constants: 1000 to 1999 is numeric, 2000 to
 * 2999 is text, 3000 to 3999 is boolean, and 4000 to 4201 is dates. The static initializer fills a
 * code-to-constant map, which the int and Long lookups read. The classification methods compare
 * this constant's code with those bounds, so a new constant is classified by where its code falls,
 * not by its name.
 */
package com.calvodex.o365.server.db;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public enum ColumnDataType  {
		BIGINT(1000),
		SIZE(1001),
		DAYS_SINCE(1002),
		LIMIT_COUNT(1003),
		DURATION(1004),
		PERCENT(1005),
		NO_OF_DAYS(1006),
		INTEGER(1007),
		DAYS_TO_EXPIRE(1008),
		DAYS_SINCE_LAST_LOGON(1009),
		WHOLE_NUMBER(1010),
		GENERATION_ID(1011),
		DAYS_SINCE_FROM_DATE(1012),
		DAYS_TO_EXPIRE_FROM_MILLIS(1013),
		NEXT_LIFECYCLE_DATE(1014),
		
		/**
		 * Codes 1101 to 1119 lie inside the numeric band, so isNumericColumn and isBigIntColumn
		 * are true for them; 1102 has no constant, so looking it up returns null.
		 */
		SEVERITY_MONITORING(1101),
		
		LOGON_TYPE(1103),
		USER_TYPE(1104),
		OBJECT_TYPE_BIGINT(1105),
		OPERATION_RESULT_BIGINT(1106),
		ENDPOINT_BIGINT(1107),
		DEVICE_TYPE_BIGINT(1108),
		ADD_ON_TYPE(1109),
		SEVERITY_ALERTS(1110),
		RECORD_TYPE(1111),
		MAIL_TEMP_MODE(1112),
		MAIL_TEMP_MODULE(1113),
		MAIL_TEMP_SEVERITY(1114),
		HDT_ACTIVITY_TYPES(1115),
		HDT_ACTIVITY_CATEGORIES(1116),
		HDT_ADMIN_ACTIONS(1117),
		HDT_ADMIN_CATEGORIES(1118),
		SITE_MEMBER_TYPE(1119),

		/**
		 * Only 1200 counts for isDecimalColumn; 1201 to 1203 are numeric but not decimal, and not
		 * big-int either, because isBigIntColumn stops below 1200.
		 */
		DECIMAL(1200),
		SIZE_IN_BYTES(1201),
		SIZE_IN_KB(1202),
		SIZE_IN_MB(1203),

		/**
		 * Codes 1300 and 1301 pass isNumericColumn but fail isBigIntColumn.
		 */
		BH_DAY_OF_WEEK(1300),
		BH_MINUTE_OF_DAY(1301),

		/**
		 * Start of the text band that isString checks, which takes in every code from 2000 through
		 * 2999.
		 */
		NCHAR(2000),
		PASSWORD(2001),
		USER_CN(2002),
		IMMUTABLE_ID(2003),
		ACCOUNT_SKU(2004),
		DATE_RANGE(2005),
		DIAL_PLANS(2006),
		SINGLE_SELECT(2007),
		MACRO_STRING(2008),
		EMPTY_STRING_ALLOWED(2009),
		NCHAR_NULLABLE(2010),
		PWD_POLICY_EXPIRY(2011),
		PWD_POLICY_STRONG_PWD(2012),
		EXTENSION_ATTRIBUTE(2013),
		/**
		 * Code 2014 has no constant, so it fails isValidEnum and maps to null.
		 */
		ACCOUNT_SKU_1(2015),
		LICENSE_SERVICE_STATUS(2016),
		JsonObject(2017),
		JsonArray(2018),
		ODATA_BIND_ENTITY_ARRAY(2019),
		ACCOUNT_SKU_2(2020),
		CUSTOM_AUTHENTICATOR_FACTOR(2021),
		EXCLUDED_APPLICATIONS(2022),
		INCLUDED_APPLICATIONS(2023),
		EXCLUDED_GROUP(2024),
		INCLUDED_GROUP(2025),
		EXCLUDED_LOCATIONS(2026),
		INCLUDED_LOCATIONS(2027),
		INCLUDED_USERS(2028),
		EXCLUDED_USERS(2029),
		INCLUDED_ROLES(2030),
		EXCLUDED_ROLES(2031),
		CALENDAR_LOCATION(2032),
		CLIENT(2033),
		SP_LOGIN_NAME(2034), //SharePoint
		SP_USER_META_DATA(2035), //SharePoint
		SP_GROUP_META_DATA(2036), //SharePoint
		DUMMY_DATA(2037),

		ITEM_TYPE(2101),
		EVENT_SOURCE(2102),
		MODIFIED_GROUP_TYPE(2104),
		TRUE_OR_FALSE_NA(2105),
		TRUE_OR_FALSE(2106),
		ENABLED_OR_DISABLED_NA(2107),
		ENABLED_OR_DISABLED(2108),
		YES_OR_NO(2109),
		AAD_AUDITLOG_RESULT(2110),
		IP_TO_COUNTRY(2111),
		ISO2_COUNTRY_CODE(2112),
		OBJECT_TYPE(2113),
		STATE(2114),
		GRANT_CONTROL_OPERATOR(2115),
		INCLUDED_USER_ACTIONS(2116),
		CONDITIONAL_ACCESS_STATUS(2117),
		GROUP_TYPE(2118),
		DEFAULT_MFA_METHOD(2119),
		USER_PREFERRED_METHOD(2120),
		MGMT_STATUS_CODE(2121),
		RISK_EVENT_TYPE(2122),
		RISK_DETAIL(2123),
		RISK_STATE(2124),
		DETECTION_TIMING_TYPE(2125),

		USER_PRINCIPAL_NAME(2201),
		IP(2202),
		MAIL_ID(2203),
		CLIENT_INFO_STRING(2204),
		DOMAIN(2205),
		MULTI_SELECT(2206),
		USERS_LIST(2207),
		GROUPS(2208),
		MANAGED_DOMAINS(2209),
		LICENSE_STATUS(2210),
		MULTI_SELECT_UI(2211),
		COLUMN_SIZE_UNLIMITED(2300),
		JSONArray(2301),
		JSONObject(2302),
		LICENSE_DETAILS(2303),
		LICENSE_DETAILS_1(2304),
		LICENSE_DETAILS_2(2305),
		LICENSE_SERVICE_DETAILS(2306),
		CMDLET_PARAMETERS(2307),
		FORWARD_BASED_ON_INBOX_RULES(2308),
		HTML_STRING(2309),
		SERVICE_DETAILS(2310),
		MODIFIED_PROPERTIES(2311),
		EXTENDED_PROPERTIES(2312),
		CUSTOM_ATTRIBUTES(2313),
		PERMISSION_SELECTION(2314),
		JSONArrayOfValues(2315),
		O365_LICENSE_SERVICES(2316),
		MFA_METHODS(2317),
		COMMA_SEPERATED_VALUES(2318),
		SERVICE_DETAILS_1(2319),
		SERVICE_NAMES(2320),
		KEY_VALUE_COLLECTION(2321),
		TARGET_RESOURCES(2322),
		ADDITIONAL_INFO(2323),
		ACTIVITY_PARAMETERS(2324),
		USER_GRAPH_OBJECT_COLLECTION(2325),
		MULTIPLE_ISO2_COUNTRY_CODE(2326),
		MULTIPLE_IP_ADDRESS(2327),
		ENTITY_DETAILS(2328),
		IDENTITY_COLLECTION(2329),
		SITE_PERMISSION_SELECTION(2330),
		POLICY_DETAILS(2331),
		SET_USER_MESSAGE_INFO(2332),
		METHODS_REGISTERED(2333),
		SYSTEM_PREFERRED_AUTH_METHODS(2334),
		EXCHANGE_METADATA(2335),
		AAD_MODIFIED_PROPERTIES(2336),
		SENSITIVITY_LABEL_EVENT_DATA(2337),
		LICENSE_MODIFIED_PROPERTIES(2338),
		HASH_ID(2401),
		O365_ACCOUNT_ID(2402),
		IDENTITY(2403),
		OBJECT_ID(2404),
		GUID(2405),
		O365_DOMAIN_ID_DOMAIN(2406),
		O365_DOMAIN_ID(2407),
		OBJECT_ID_NULLABLE(2408),
		ROLE_OBJECT_ID(2409),
		SECURITY_GROUP_ID(2410),
		LICENSE_ASSIGNMENT_PATH_ID(2411),
		O365_LICENSE_OPERATION(2412),
		CALENDAR_FOLDER_IDENTITY(2413),

		/**
		 * isSelectObjectColumn accepts only this group, 2501 up to but not including 2601.
		 */
		DOMAIN_IN_QUERY(2501),
		MNG_LIC_GROUPS_IN_QUERY(2502),
		MNG_LIC_UPN_IN_QUERY(2503),
		AUDIT_TARGETS(2504),
		GROUP_IN_QUERY(2505),
		CONTACT_IN_QUERY(2506),
		TEAM_IN_QUERY(2507),
		DEVICE_IN_QUERY(2508),
		PUBLIC_FOLDER_IN_QUERY(2509),
		SHAREPOINT_SITE_IN_QUERY(2510),

		SENDER_DOMAIN(2601),
		RECIPIENT_DOMAIN(2602),
		SENDER_TYPE_DETAIL(2603),
		RECIPIENT_TYPE_DETAIL(2604),

		CLIENT_APP_TYPES(2701),
		PLATFORMS(2702),
		RISK_LEVEL_SIGN_IN(2703),
		BUILT_IN_CONTROLS(2704),

		/**
		 * Boolean band, 3000 up to but not including 4000.
		 */
		BOOLEAN(3000),
		DEFAULT_TRUE(3001),
		INVERTED_BOOLEAN(3002),
		IS_LICENSED(3003),
		MANAGED(3004),
		ON_PREM_SYNC_ENABLED(3005),

		SIGNIN_RESULT(3101),
		AUTHENTICATION_CAPABLE(3102),
		AUTHENTICATION_REGISTERED(3103),
		AUTHENTICATION_ENABLED(3104),

		/**
		 * The date band ends at 4201 inclusive, so a code above INFINITE_DATE_RANGE's would fail
		 * isDateColumn.
		 */
		DATETIME(4000),
		GMT_DATE(4001),
		DATETIME_UTC_STRING(4002),
		GMT_DATETIME_UTC_STRING(4003),
		DATETIME_MFA_REMEMBER_DEVICE(4004),

		FUTURE_DATE(4100),
		GMT_DATE_FUTURE(4101),
		PWD_EXPIRY_DATE(4102),
		SP_CREATION_SENSITIVITY(4103), //SharePoint
		SINGLE_FUTURE_DATE(4104),
		NEXT_LIFECYCLE_DATETIME(4105),

		ALL_DATE(4200),
		INFINITE_DATE_RANGE(4201);
		
	/**
	 * Each constant's code; codes must stay distinct, because if two constants shared a code,
	 * LOOKUP would keep only the one put last.
	 */
	int type;	 	
	private ColumnDataType(int columnDataType)
	{
		this.type=columnDataType;
	}
	
	private static final Map<Integer,ColumnDataType> LOOKUP  = new HashMap<Integer,ColumnDataType>();

	/*static initializer to load all the ColumnType in a Map*/
	static{
	    // Enum constants are built before this block runs, so values() already holds every
	    // constant.
	    for(ColumnDataType s : ColumnDataType.values()){
	            LOOKUP.put(s.getColumnDataType(), s);
	        }
	}	

	public int getColumnDataType() {
		return type;
	}	
	/**
	 * Returns null for a code with no constant, such as 1102.
	 */
	public static ColumnDataType getColumnDataType(int columnDataType) {
		return LOOKUP.get(columnDataType);
	}	 	
 	/**
 	 * A null argument throws NullPointerException; intValue keeps only the low 32 bits, so
 	 * 4294968296 looks up 1000 (BIGINT).
 	 */
 	public static ColumnDataType getColumnDataType(Long columnDataType) {
		return LOOKUP.get(columnDataType.intValue());
	}	 	

 	public boolean isBooleanColumn(){
		// True for codes from 3000 up to but not including 4000.
		return (type >= ColumnDataType.BOOLEAN.type && type < ColumnDataType.DATETIME.type)?true:false;		
	}	 			

 	public boolean isDateColumn(){
		return (type >= ColumnDataType.DATETIME.type && type <= ColumnDataType.INFINITE_DATE_RANGE.type)?true:false;		
	}	 			

 	public boolean isNumericColumn(){
		// Covers all of 1000 to 1999, so BH_MINUTE_OF_DAY (1301) is numeric.
		return (type >= ColumnDataType.BIGINT.type && type < ColumnDataType.NCHAR.type)?true:false;		
	}	 			

 	public boolean isDecimalColumn(){
		return (type == ColumnDataType.DECIMAL.type)?true:false;		
	}	 			

 	Boolean isString = null;
	public boolean isString(){
 	 	// Worked out on the first call and cached on the constant; type never changes, so the
 	 	// cached value stays correct.
 	 	if(isString == null) {
 	 	 	isString = (type >= ColumnDataType.NCHAR.type && type < ColumnDataType.BOOLEAN.type)?true:false;
		}

 	 	return isString;		
	}	 			
 	
	public boolean isBigIntColumn() {
		// Codes 1000 to 1199 only.
		return (type >= ColumnDataType.BIGINT.type && type < ColumnDataType.DECIMAL.type)?true:false;

	}

	public boolean isDaysPseudoColumn(){
		// Only codes 1008, 1012 and 1013 match; DAYS_SINCE (1002) does not.
		return (type == ColumnDataType.DAYS_TO_EXPIRE.type || type == ColumnDataType.DAYS_TO_EXPIRE_FROM_MILLIS.type || type == ColumnDataType.DAYS_SINCE_FROM_DATE.type)?true:false;
	}

	 public boolean isLicenseColumn(){
		// Looks up this constant's own code, which gives back this constant because codes are
		// distinct.
		ColumnDataType dataType = ColumnDataType.getColumnDataType(type);
		switch(dataType)
		{
			case LICENSE_DETAILS:
			case LICENSE_DETAILS_1:
			case LICENSE_DETAILS_2:
			case LICENSE_SERVICE_DETAILS:
				return true;
			default:
				return false;
		}
	 }

 	public boolean isSelectObjectColumn() {
		return (type >= ColumnDataType.DOMAIN_IN_QUERY.type  && type < ColumnDataType.SENDER_DOMAIN.type)?true:false;
	}

 	 /**
 	  * Built on the first isValidEnum(int) call; holds the same codes as LOOKUP's keys.
 	  */
 	 private static volatile HashSet<Integer> enums = null;

	public static boolean isValidEnum(String type) {
		// valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
		// null, so for a valid name this returns true and otherwise it throws.
		return ColumnDataType.isValidEnum(ColumnDataType.valueOf(type).getColumnDataType());
	}
	public static boolean isValidEnum(Long type) {
		return ColumnDataType.isValidEnum(type.intValue());
	}
	public static boolean isValidEnum(int type) {
		if(enums == null) {
			synchronized (ColumnDataType.class) {
				if(enums == null) {
					enums = new HashSet<Integer>();
					for(ColumnDataType val : ColumnDataType.values()) {
						enums.add(val.getColumnDataType());
					}
				}
			}
		}
		// Returns false for unused codes in the gaps, such as 2014 or 2103.
		return enums.contains(type);
	}
	public static boolean isEnumDataType(Long dataType) {
		// Because && binds tighter than ||, this reads A || (B && C), where C's bound of 2118 is
		// looser than B's 2116. The result is true only for 1101 to 1116 or 2101 to 2116, gap
		// codes 1102 and 2103 included, so 2117 and 1117 give false. A null argument throws
		// NullPointerException when it is unboxed.
		return (dataType >= ColumnDataType.SEVERITY_MONITORING.getColumnDataType() && dataType <= ColumnDataType.HDT_ACTIVITY_CATEGORIES.getColumnDataType()) || (dataType >= ColumnDataType.ITEM_TYPE.getColumnDataType() && dataType <= ColumnDataType.INCLUDED_USER_ACTIONS.getColumnDataType()) && dataType <= ColumnDataType.GROUP_TYPE.getColumnDataType();
		}

}
