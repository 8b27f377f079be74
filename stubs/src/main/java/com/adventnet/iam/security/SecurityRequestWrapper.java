// Stand-in for the maker's web security library's request wrapper: one wrapper per request, through which the
// uploaded (multipart) files of the request are read.
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

    private SecurityRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
        return request instanceof SecurityRequestWrapper ? (SecurityRequestWrapper) request : new SecurityRequestWrapper(request);
    }
}
