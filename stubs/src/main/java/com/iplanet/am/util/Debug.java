/*
 * Stand-in for the access manager's Debug, which is not available: a named debug log. The
 * project only asks for an instance.
 */
package com.iplanet.am.util;

public class Debug {

    public static Debug getInstance(String name) {
        return new Debug();
    }
}
