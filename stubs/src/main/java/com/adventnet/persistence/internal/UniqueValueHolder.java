// Stand-in for the maker's persistence framework: the type of a generated key that is not yet written.
package com.adventnet.persistence.internal;

public class UniqueValueHolder {
}
