// Stand-in for the maker's persistence framework: a failure to set up persistence.
package com.adventnet.persistence;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }
}
