// Stand-in for the maker's persistence framework: a read or write of the database that failed.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
