package com.calvodex.o365.server.restapi;

/**
 * The HTTP method of a REST API path, as O365RestAPIURLPaths.REST_API_URL_PATH_METHOD names it.
 */
public enum RestMethod {
    GET, POST, PATCH, PUT, DELETE;

    /**
     * The constant's name is the HTTP method string, so the names must stay the upper-case HTTP
     * verbs.
     */
    public String getReqMethod() {
        return name();
    }
}
