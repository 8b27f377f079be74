package com.calvodex.o365.server.authentication;

/**
 * Names shared by the product's login handling.
 */
public class AuthConstants {

    /** DOMAINNAME of an AaaLogin row that logs in with the product's own password, not through a domain. */
    public static final String O365_AUTHENTICATION = "-";
}
