// Stand-in for the maker's guarded reflection: loads a class by name only when it is a subtype of the named parent type.
package com.calvodex.ads.fw.common.util;

public class WhitelistedReflectionHandler {

    public Class<?> forName(String className, String parentClassName, String category) throws ClassNotFoundException {
        Class<?> parent = Class.forName(parentClassName);
        Class<?> loaded = Class.forName(className);
        if (!parent.isAssignableFrom(loaded)) {
            throw new SecurityException(className + " is not a " + parentClassName);
        }
        return loaded;
    }
}
