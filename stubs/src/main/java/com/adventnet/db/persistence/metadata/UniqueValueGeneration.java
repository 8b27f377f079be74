// Stand-in for the maker's persistence framework: how a column gets generated keys (here: a database sequence named after
// the generator, SEQ_<table>_<column>).
package com.adventnet.db.persistence.metadata;

import java.io.Serializable;

public class UniqueValueGeneration implements Cloneable, Serializable {
    private String generatorName;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    private String generatorClass;
    private String generatorType;

    public String getGeneratorClass() {
        return generatorClass;
    }

    public void setGeneratorClass(String generatorClass) {
        this.generatorClass = generatorClass;
    }

    public String getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType(String generatorType) {
        this.generatorType = generatorType;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
