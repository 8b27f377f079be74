package com.calvodex.wsmfw.apf.acf.configuration.profile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Keys of the rows a configuration profile adds.
 */
public class APFConfigurationprofileHandler {

    /** A stable numeric key for a profile row, derived from its unique text, so re-applying a profile keeps its keys. */
    public static String getPKWithExtensionUHV(String uniqueValue) {
        // This is a name-based UUID. Its top 64 bits, masked non-negative, give the same key for
        // the same text every time.
        return Long.toString(UUID.nameUUIDFromBytes(uniqueValue.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits() & Long.MAX_VALUE);
    }
}
