// Stand-in for the maker's framework console: the standard output the process started with.
package com.adventnet.mfw;

import java.io.PrintStream;

public class ConsoleOut {
    public static final PrintStream out = System.out;
}
