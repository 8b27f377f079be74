// Stand-in for the maker's persistence framework: metadata that cannot be read or applied.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException() {
    }

    public MetaDataException(String message) {
        super(message);
    }

    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
