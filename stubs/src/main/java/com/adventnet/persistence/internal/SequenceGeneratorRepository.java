// Stand-in for the maker's persistence framework: hands out one SequenceGenerator per generator name.
package com.adventnet.persistence.internal;

import com.adventnet.db.persistence.SequenceGenerator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SequenceGeneratorRepository {

    private static final Map<String, SequenceGenerator> GENERATORS = new ConcurrentHashMap<>();

    public static SequenceGenerator getOrCreate(String generatorName, String dataType) throws Exception {
        SequenceGenerator generator = GENERATORS.get(generatorName);
        if (generator == null) {
            generator = new SequenceGenerator(generatorName);
            GENERATORS.put(generatorName, generator);
        }
        return generator;
    }
}
