// Stand-in for the maker's update installer: its console, kept on the standard output the installer started with.
package com.adventnet.tools.update.installer;

import java.io.PrintStream;

public class ConsoleOut {
    private static final PrintStream OUT = System.out;

    public static void print(String message) {
        OUT.print(message);
        OUT.flush();
    }

    public static void println(String message) {
        OUT.println(message);
    }
}
