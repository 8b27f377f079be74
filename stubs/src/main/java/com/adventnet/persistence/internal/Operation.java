// Stand-in for the maker's persistence internals: the name of the operation handler that persistence uses.
package com.adventnet.persistence.internal;

public class Operation {
    private static String operationHandler;

    public static synchronized void setOperationHandler(String handlerName) {
        operationHandler = handlerName;
    }
}
