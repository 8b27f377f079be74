// Stand-in for the maker's HA cluster: a module start/stop processor that says which HA kind it is.
package com.zoho.mickey.ha;

public interface HA {
    String getType();
}
