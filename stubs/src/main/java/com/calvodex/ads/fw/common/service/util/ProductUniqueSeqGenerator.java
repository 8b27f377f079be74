// Stand-in for the maker's unique identifier generator.
package com.calvodex.ads.fw.common.service.util;

import java.util.UUID;

public class ProductUniqueSeqGenerator {

    public static String generateUniqueIdentifier() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
